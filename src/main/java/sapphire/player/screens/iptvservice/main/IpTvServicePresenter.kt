/*
 * Loads the IPTV screen's data through NetworkService and hands it to the attached
 * IpTvServiceView: the banner screen, the category tabs, a category's first channel page and its
 * later pages. Each request runs on the io scheduler and delivers on the Android main thread, so
 * the view methods are called on the UI thread. A response counts as success only when its status
 * is 200. Otherwise, or when the stream itself fails, showError is called. The presenter keeps no
 * paging state, so callers pass the page number themselves.
 */
package sapphire.player.screens.iptvservice.main

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import sapphire.player.extensions.toMessage
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.base.BaseResponseData
import sapphire.player.model.retrofit.iptv.ChannelsListData
import sapphire.player.model.retrofit.iptv.ChannelsRequest
import sapphire.player.model.retrofit.iptv.IpTvCategories
import sapphire.player.model.service.IpTvBannerData
import sapphire.player.model.service.IpTvCategory
import sapphire.player.network.services.NetworkService

/**
 * The view reference from MvpBasePresenter is nullable, so a result that arrives after the view is
 * detached is dropped by the ?. calls.
 */
class IpTvServicePresenter @Inject constructor(private val networkService: NetworkService) : MvpBasePresenter<IpTvServiceView>() {

    fun loadScreen() {

        networkService
                .getIpTvScreen()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.status == 200) {
                        it.data.let { data ->
                            if (data != null) view?.viewMain(data)
                        }
                    } else {
                        view?.showError(it.message)
                    }
                }, {
                    view?.showError(it.toMessage())
                })

    }

    fun loadTabs() {

        networkService
                .getIpTvCategories()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    if (it.status == 200) {

                        it.data.let { categories ->
                            if (categories != null) {
                                view?.viewTabs(categories.categories)
                            }
                        }

                    } else {
                        view?.showError(it.message)
                    }

                }, {
                    view?.showError(it.toMessage())
                })

    }

    fun loadCategory(cat: IpTvCategory) {

        // A newly opened category always starts at page 1, with the last request field left null.
        val params = BaseRequestData(ChannelsRequest(cat.id, 1, null))

        networkService
                .getChannels(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.status == 200) {
                        it.data.let { channels ->
                            if (channels != null) {
                                // Unlike the paging call, the whole ChannelsListData goes to the
                                // view, together with the category that was requested.
                                view?.viewCategoryChannels(channels, cat)
                            } else {
                                view?.showError(it.message)
                            }
                        }
                    } else {
                        view?.showError(it.message)
                    }
                }, {
                    view?.showError(it.toMessage())
                })

    }

    fun loadMoreChannels(cat: IpTvCategory, page: Int) {

        // The caller tracks the page. For example, after loadCategory fetched page 1, the next
        // calls pass 2, then 3, each with the same category.
        val params = BaseRequestData(ChannelsRequest(cat.id, page, null))

        networkService
                .getChannels(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.status == 200) {
                        it.data.let { channels ->
                            if (channels != null) {
                                // Only the channel list is passed on, to be appended. The rest of
                                // ChannelsListData is dropped.
                                view?.addChannels(channels.channels)
                            } else {
                                view?.showError(it.message)
                            }
                        }
                    } else {
                        view?.showError(it.message)
                    }
                }, {
                    view?.showError(it.toMessage())
                })

    }

}
