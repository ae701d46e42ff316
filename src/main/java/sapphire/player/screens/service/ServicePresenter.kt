/*
 * Fetches a service's screen and the movie blocks for one type from NetworkService, and hands the
 * results to the attached ServiceView. Each request runs on the io scheduler and delivers on the
 * main thread. A status 200 response passes its non-null data to the view, and any other status
 * shows the response message. A stream error shows the throwable as converted by toMessage.
 */
package sapphire.player.screens.service

import android.annotation.SuppressLint
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import sapphire.player.extensions.toMessage
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.service.MovieBlockRequest
import sapphire.player.model.retrofit.service.MovieType
import sapphire.player.model.service.ServiceId
import sapphire.player.network.services.NetworkService

class ServicePresenter @Inject constructor(private val networkService: NetworkService) :
    MvpBasePresenter<ServiceView>() {

    @SuppressLint("CheckResult")
    fun loadScreen(id: Long?) {
        // id must not be null, because the !! throws before any request is made.
        val serviceId = ServiceId(service_id = id!!)
        networkService.getServiceScreen(BaseRequestData(params = serviceId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                ifViewAttached { view ->
                    if (it.status == 200) {
                        // A 200 response with null data gives the view neither content nor an
                        // error.
                        it.data?.let { view.viewService(it) }
                    } else {
                        view.showError(it.message)
                    }
                }
            }, {
                view?.showError(it.toMessage())
            })
    }

    @SuppressLint("CheckResult")
    fun loadType(serviceId: Long?, type: MovieType) {
        // Unlike loadScreen, a null serviceId goes into the request unchanged.
        val blocks = MovieBlockRequest(service_id = serviceId, movie_type_id = type.id)
        networkService.loadTypeBlocks(BaseRequestData(params = blocks))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.status == 200) {
                    it.data?.let { view?.showBlocks(it) }
                } else {
                    view?.showError(it.message)
                }
            }, {
                view?.showError(it.toMessage())
            })
    }
}
