/*
 * Fetches the main page and the user profile on the IO dispatcher and publishes each response
 * through LiveData. The screen observes that LiveData and calls renderMainPage or renderUser,
 * which pass results on to the TitleView. renderMainPage inflates one layout for the banners, one
 * for the services and one for each movie block. It tags each layout and adds it to the view in
 * that order. Loading is shown for the length of each request, and updateToken sends the Firebase
 * instance token on its own outside the view model's scope.
 */
package sapphire.player.screens.main.titleFragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.android.synthetic.main.layout_banners.view.*
import kotlinx.android.synthetic.main.layout_film_collections_list.view.*
import kotlinx.android.synthetic.main.layout_film_shortitem_list.view.*
import kotlinx.android.synthetic.main.layout_film_wideitem_list.view.*
import kotlinx.android.synthetic.main.layout_services_list.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sapphire.player.R
import sapphire.player.extensions.isAndroidTV
import sapphire.player.extensions.show
import sapphire.player.extensions.toMessage
import sapphire.player.fcm.FcmDeviceToken
import sapphire.player.generals.App
import sapphire.player.model.movie.Banner
import sapphire.player.model.movie.Movie
import sapphire.player.model.movie.MovieBlock
import sapphire.player.model.movie.MovieHistory
import sapphire.player.model.movie.MoviesCollection
import sapphire.player.model.retrofit.base.BaseRequestData
import sapphire.player.model.retrofit.base.BaseResponseData
import sapphire.player.model.retrofit.main_page.MainPageResponse
import sapphire.player.model.service.Service
import sapphire.player.model.user.UserData
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.network.services.NetworkService
import sapphire.player.screens.base.BaseViewModel
import sapphire.player.screens.main.titleFragment.mainAdapters.BannerAdapter
import sapphire.player.screens.main.titleFragment.mainAdapters.CollectionListAdapter
import sapphire.player.screens.main.titleFragment.mainAdapters.MoviesListAdapter
import sapphire.player.screens.main.titleFragment.mainAdapters.ServicesAdapter
import sapphire.player.screens.main.titleFragment.mainAdapters.WatchRoomsListAdapter

class TitleViewModel(
        private val service: NetworkService
) : BaseViewModel() {

    /**
     * Holds the newest main page response until it is rendered. getPage sets it back to null
     * before each new request.
     */
    val mainPageLiveData = MutableLiveData<BaseResponseData<MainPageResponse>>()
    /**
     * Carries a profile only for the instant between the two assignments in loadUser. At other
     * times it is null, so observers must skip null values.
     */
    val profileLiveData = MutableLiveData<BaseResponseData<UserData>>()
    val historyLiveData = MutableLiveData<BaseResponseData<MovieHistory>>()

    /**
     * The work runs in viewModelScope, so it is cancelled with the view model. Any exception is
     * sent to view.onError, and hideLoading runs in finally even on failure or cancellation.
     */
    fun getPage(view: TitleView) {
        viewModelScope.launch {
            try {
                // A page that no view has taken yet is dropped when a new one is asked for, so
                // no page is drawn twice; observers must therefore ignore null values.
                mainPageLiveData.value = null
                showLoading()
                val data = withContext(Dispatchers.IO) {
                    service.getMainPageCoroutine()
                }
                // A null result leaves the LiveData null, so nothing is drawn and no error is
                // shown.
                if (data != null) {
                    // Kept until the asking view's observer is active, which may be after the
                    // answer: a cached one comes at once.
                    mainPageLiveData.value = data
                }
            } catch (e: Exception) {
                e.printStackTrace()
                view.onError(e.toMessage())
            } finally {
                hideLoading()
            }
        }
    }

    /**
     * Does nothing when data or page_data is null. Sections are added as banners, then services,
     * then blocks in the order the server sent them. Blocks whose type is not "movies",
     * "watchroom" or "collection" are skipped without notice.
     */
    fun renderMainPage(response: BaseResponseData<MainPageResponse>, view: TitleView) {
        response.data?.page_data?.let { page ->
            if (!page.banners.isNullOrEmpty())
                initBannersRecycler(page.banners!!, view)
            if (!page.services.isNullOrEmpty())
                initServiceRecycler(page.services!!, view)
            if (!page.movie_blocks.isNullOrEmpty()) {
                // One pool is shared by every "movies" row, so their horizontal lists can reuse
                // each other's item views. Watchroom and collection rows do not use it.
                val recycledViewPool = RecyclerView.RecycledViewPool()
                page.movie_blocks!!.forEach { block ->
                    when (block.type) {
                        "movies" -> {
                            initMoviesBlock(block, view, recycledViewPool)
                        }
                        "watchroom" -> {
                            initWatchroomBlock(block, view)
                        }
                        "collection" -> {
                            initCollectionBlock(block, view)
                        }
                    }
                }
            }
        }
    }

    /**
     * Each init method inflates with attachToRoot false and then adds the layout itself through
     * view.addView.
     */
    private fun initBannersRecycler(banners: ArrayList<Banner>, view: TitleView) {
        if (banners.isNotEmpty()) {
            view.inflater.inflate(R.layout.layout_banners, view.parent, false)?.let { bannerLayout ->
                val snapHelper = PagerSnapHelper()
                val adapter = BannerAdapter(App.context, banners)
                adapter.setOnLinkClickListener {
                    view.onLinkClick(it)
                }
                adapter.setOnMovieClickListener {
                    view.onMovieClick(it)
                }
                bannerLayout.bannerRecycler.adapter = adapter
                bannerLayout.tag = "banner"
                view.addView(bannerLayout)
                // Snapping makes each swipe settle on a single banner.
                snapHelper.attachToRecyclerView(bannerLayout.bannerRecycler)
                // The line page indicator is added only on devices that are not Android TV.
                if (!bannerLayout.context.isAndroidTV()) {
                    val decoration = LinePagerIndicatorDecoration()
                    bannerLayout.bannerRecycler.addItemDecoration(decoration)
                }
            }
        }
    }

    private fun initServiceRecycler(services: ArrayList<Service>, view: TitleView) {
        if (services.isNotEmpty()) {
            view.inflater.inflate(R.layout.layout_services_list, view.parent, false)
                    ?.let { servicesLayout ->
                        val adapter = ServicesAdapter(App.context, services)
                        servicesLayout.servicesRecycler.adapter = adapter
                        servicesLayout.tag = "service"
                        view.addView(servicesLayout)
                    }
        }
    }

    /**
     * The layout's recycler must already have a LinearLayoutManager, or the cast below throws.
     */
    private fun initMoviesBlock(block: MovieBlock, view: TitleView, recycledViewPool: RecyclerView.RecycledViewPool) {
        if (!block.items.isNullOrEmpty()) {
            view.inflater.inflate(R.layout.layout_film_shortitem_list, view.parent, false)
                    ?.let { blockLayout ->
                        val movies = block.items.filterIsInstance<Movie>()
                        blockLayout.shortItemTitle.text = block.name
                        blockLayout.shortRecycler.setRecycledViewPool(recycledViewPool)
                        (blockLayout.shortRecycler.layoutManager as LinearLayoutManager).recycleChildrenOnDetach = true
                        val adapter = MoviesListAdapter(movies)
                        adapter.setOnMovieClick { movie ->
                            movie.id?.let {
                                view.onMovieClick(it)
                            }
                        }
                        blockLayout.shortRecycler.adapter = adapter
                        // The "see all" button shows for any target except "none", but a click
                        // does something only for "filter". A null block name is passed on as an
                        // empty string.
                        if (block.target != "none") {
                            blockLayout.seeAll.show()
                            blockLayout.seeAll.setOnClickListener {
                                when (block.target) {
                                    "filter" -> {
                                        view.showAllBlockInFilter(block.filter, block.name ?: "")
                                    }
                                }
                            }
                        }
                        blockLayout.tag = "movies"
                        view.addView(blockLayout)
                    }
        }
    }

    private fun initWatchroomBlock(block: MovieBlock, view: TitleView) {
        if (!block.items.isNullOrEmpty()) {
            view.inflater.inflate(R.layout.layout_film_wideitem_list, view.parent, false)
                    ?.let { blockLayout ->
                        val watchrooms = block.items.filterIsInstance<Watchroom>()
                        blockLayout.wideFilmTitle.text = block.name
                        val adapter = WatchRoomsListAdapter(watchrooms)
                        blockLayout.wideRecycler.adapter = adapter
                        adapter.setOnWatchroomClick { watchroom ->
                            view.onWatchroomClick(watchroom)
                        }
                        blockLayout.tag = "watchroom"
                        view.addView(blockLayout)
                    }
        }
    }

    private fun initCollectionBlock(block: MovieBlock, view: TitleView) {
        if (!block.items.isNullOrEmpty()) {
            view.inflater.inflate(R.layout.layout_film_collections_list, view.parent, false)
                    ?.let { blockLayout ->
                        val collections = block.items.filterIsInstance<MoviesCollection>()
                        // Only the first five are shown inline; the rest are reachable via "see all"
                        if (collections.size > 5) {
                            blockLayout.seeAllCollections.show()
                            blockLayout.seeAllCollections.setOnClickListener {
                                // The full list is passed here. For example, with 8 collections
                                // the row shows 5 and this screen gets all 8.
                                view.showAllCollections(collections)
                            }
                        }
                        blockLayout.collectionsTitle.text = block.name
                        // With 5 or fewer collections, all of them show here and "see all" stays
                        // hidden.
                        val adapter = CollectionListAdapter(collections.take(5))
                        adapter.setOnCollectionClick {
                            view.onCollectionClick(it)
                        }
                        blockLayout.collectionsRecycler.adapter = adapter
                        blockLayout.tag = "collection"
                        view.addView(blockLayout)
                    }
        }
    }

    /**
     * Unlike getPage, this does not clear the LiveData first, since it is already null between
     * loads.
     */
    fun loadUser(view: TitleView) {
        viewModelScope.launch {
            try {
                showLoading()
                val profile = withContext(Dispatchers.IO) {
                    service.loadUserProfileCoroutine()
                }
                // Setting a value on the main thread reaches active observers at once. The null
                // that follows keeps a later observer from replaying the same profile, so a
                // profile that arrives while no observer is active is lost.
                profileLiveData.value = profile
                profileLiveData.value = null
            } catch (e: Exception) {
                e.printStackTrace()
                view.onError(e.toMessage())
            } finally {
                hideLoading()
            }
        }
    }

    /**
     * On success the profile is passed on even when it is null. On failure the server's message
     * goes to onError.
     */
    fun renderUser(result: BaseResponseData<UserData>, view: TitleView) {
        if (result.isSuccess()) {
            view.onUserLoaded(result.data?.profile)
        } else
            view.onError(result.message)
    }


    /**
     * GlobalScope keeps the request running after the view model is cleared. Failures are only
     * printed, and nothing goes back to the view.
     */
    fun updateToken() {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Tasks.await blocks this IO thread until the instance ID task finishes. It throws
                // if the task fails, and the catch below handles that.
                val result = Tasks.await(FirebaseInstanceId.getInstance().instanceId)
                val token = FcmDeviceToken(result.token)
                val deviceToken = BaseRequestData(token)
                service.changeDeviceToken(deviceToken)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
