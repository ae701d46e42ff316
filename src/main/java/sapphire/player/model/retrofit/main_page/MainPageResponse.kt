/*
 * Wraps a single nullable MainPageData value as the main page response.
 */
package sapphire.player.model.retrofit.main_page

import sapphire.player.model.main.MainPageData

data class MainPageResponse(
    var page_data: MainPageData?,
)
