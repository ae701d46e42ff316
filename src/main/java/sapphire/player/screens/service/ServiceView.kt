/*
 * Receives ServicePresenter's results on the main thread: the service screen through viewService
 * and one type's movie blocks through showBlocks.
 */
package sapphire.player.screens.service

import sapphire.player.model.retrofit.service.MovieBlocks
import sapphire.player.model.retrofit.service.ServiceResponse
import sapphire.player.screens.base.BaseMvpView

interface ServiceView : BaseMvpView {
    fun viewService(response: ServiceResponse)
    fun showBlocks(blocks: MovieBlocks)
}
