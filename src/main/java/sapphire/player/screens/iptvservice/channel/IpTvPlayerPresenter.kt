/*
 * Loads IPTV channels, a channel's view data, archive programs and archive stream URLs, and adds
 * or removes channel favorites for the attached IpTvPlayerView. Each method wraps its request in
 * BaseRequestData, sends it through networkService on the io scheduler and handles the result on
 * the Android main thread. A status of 200 goes to a view callback, and any other status sends the
 * response message to showError or doOnError. Thrown errors are turned into text with toMessage.
 * Every view call uses view?, so results that arrive when no view is attached are dropped.
 */
package sapphire.player.screens.iptvservice.channel

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import sapphire.player.extensions.toMessage
import sapphire.player.model.ChannelViewRequest
import sapphire.player.model.retrofit.ProgramArchiveUrl
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.iptv.ChannelsRequest
import sapphire.player.model.retrofit.iptv.IpTvChannel
import sapphire.player.model.retrofit.iptv.ProgramsRequest
import sapphire.player.network.services.NetworkService
import sapphire.player.network.services.TvFavoritesRequest

class IpTvPlayerPresenter @Inject constructor(private val networkService: NetworkService) : MvpBasePresenter<IpTvPlayerView>() {

    fun loadChannels() {
        // The channel request always uses the fixed arguments null, 1 and "favorites", so callers
        // cannot choose what is listed.
        networkService.getChannels(BaseRequestData(ChannelsRequest(null, 1, "favorites")))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.status == 200) {
                    // A 200 response whose data is null reaches neither viewChannels nor
                    // showError, so the view gets no signal at all.
                    it.data?.let { data ->
                        view?.viewChannels(data)
                    }

                } else {
                    view?.showError(it.message)
                }
            }, {
                view?.showError(it.toMessage())
            })
    }

    fun loadView(channelId: Long?) {

        networkService.getChannelView(BaseRequestData(ChannelViewRequest(channelId)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The loading state is shown when the subscription starts, before the request is
                // sent.
                view?.showLoading()
            }
            .doOnTerminate {
                // doOnTerminate runs after success and after error alike, so the loading state is
                // always cleared.
                view?.showContent()
            }
            .subscribe({
                if (it.status == 200) {
                    // channel_data is passed even when data is null, so viewLoaded must accept
                    // null.
                    view?.viewLoaded(it.data?.channel_data)
                } else {
                    view?.doOnError(it.message)
                }
            },
                {
                    // doOnError takes a non-null String, so "undefined" is used when toMessage
                    // yields null.
                    view?.doOnError(it.toMessage() ?: "undefined")
                })

    }

    fun loadPrograms(channelId: Long?, date: String?, choseFirst: Boolean) {
        networkService.getArchives(BaseRequestData(ProgramsRequest(channelId, date)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.status == 200) {
                    it.data?.let { data ->
                        view?.onProgramsLoaded(data, choseFirst)
                    }

                } else {
                    view?.showError(it.message)
                }
            }, {
                view?.showError(it.toMessage())
            })
    }

    fun getProgramUrl(channelId: Long?, programId: Long?, timeFrom: Long?, currentProgress: Int) {
        // Only the channel, program and start time are set; the other three request fields are
        // sent as null.
        networkService.seekChannelView(BaseRequestData(
            ProgramArchiveUrl(channelId, programId, timeFrom, null, null, null)
        ))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                view?.showLoading()
            }
            .doOnTerminate {
                view?.showContent()
            }
            .subscribe({
                if (it.status == 200) {
                    // currentProgress is not used here and is handed back unchanged with the URL
                    // response.
                    view?.programUrlLoaded(it.data, currentProgress)
                } else {
                    view?.doOnError(it.message)
                }
            }, {
                view?.doOnError(it.toMessage())
            })
    }

    fun addToFavorites(channel: IpTvChannel) {
        networkService.addTvFavorites(BaseRequestData(TvFavoritesRequest(channel.id)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.status == 200) {
                    // The response data is only checked for null; the view gets the caller's
                    // channel, not anything parsed from the reply.
                    it.data?.let {
                        view?.favoriteAdded(channel)
                    }
                } else {
                    view?.showError(it.message)
                }
            }, {
                view?.showError(it.toMessage())
            })
    }

    fun removeFromFavorites(channel: IpTvChannel) {
        networkService.removeTvFavorites(BaseRequestData(TvFavoritesRequest(channel.id)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.status == 200) {
                    // As with adding, a 200 status with null data leaves the view unnotified.
                    it.data?.let {
                        view?.removeFromFavorites(channel)
                    }
                } else {
                    view?.showError(it.message)
                }
            }, {
                view?.showError(it.toMessage())
            })
    }

}
