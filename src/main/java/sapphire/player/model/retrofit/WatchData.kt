/*
 * Carries one nullable link; data-class equality compares only that link.
 */
package sapphire.player.model.retrofit

data class WatchData(
    var link: String?
)
