/*
 * The three screens the dashboard's bottom bar switches between.
 */
package sapphire.player.screens.main

enum class MainScreens {
    TITLE,
    FAVOURITE,
    SEARCH
}
