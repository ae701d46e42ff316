/*
 * Shows one service's screen: a header with banner images, a row of movie-type tabs, and a
 * vertical list of content blocks for the selected type. On create it reads serviceId from the
 * intent and asks the presenter for the screen. viewService fills the banner and tabs and requests
 * the first type, and showBlocks then rebuilds mainList from the returned blocks. typeIsLoading is
 * shared by loadType, the tab click handler, showBlocks and showError, so tab taps cannot start a
 * second type request while one is pending.
 */
package sapphire.player.screens.service

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_service.*
import kotlinx.android.synthetic.main.layout_film_collections_list.view.*
import kotlinx.android.synthetic.main.layout_film_shortitem_list.view.*
import kotlinx.android.synthetic.main.layout_film_wideitem_list.view.*
import sapphire.player.R
import sapphire.player.extensions.animateHeight
import sapphire.player.extensions.animateWidth
import sapphire.player.extensions.dp
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.generals.App
import sapphire.player.generals.prefs
import sapphire.player.model.movie.Banner
import sapphire.player.model.movie.Movie
import sapphire.player.model.movie.MovieBlock
import sapphire.player.model.movie.MoviesCollection
import sapphire.player.model.retrofit.service.MovieBlocks
import sapphire.player.model.retrofit.service.MovieType
import sapphire.player.model.retrofit.service.ServiceResponse
import sapphire.player.model.search.FilterObject
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.screens.base.BaseMvpActivity
import sapphire.player.screens.base.showErrorDialog
import sapphire.player.screens.block.CategoryActivity
import sapphire.player.screens.main.titleFragment.mainAdapters.CollectionListAdapter
import sapphire.player.screens.main.titleFragment.mainAdapters.MoviesListAdapter
import sapphire.player.screens.main.titleFragment.mainAdapters.WatchRoomsListAdapter
import sapphire.player.screens.movie.MoviePreviewActivity
import sapphire.player.screens.user_data.user_profile.ProfileData

class ServiceActivity : BaseMvpActivity<ServiceView, ServicePresenter>(), ServiceView {

    override fun createPresenter(): ServicePresenter = App.networkComponent.servicePresenter()

    override lateinit var progressView: View

    private var typeIsLoading = false

    private var tabsAdapter = TypesAdapter()

    /**
     * Stays 0 when the intent has no "serviceId" extra, and that 0 is then passed to every
     * presenter call.
     */
    private var serviceId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service)
        serviceId = intent.getLongExtra("serviceId", 0L)
        initUser()
        // The null argument is ignored, because loadData always reloads the whole screen for
        // serviceId.
        loadData<Any?>(null)
        initManager()
        initAdapters()
        initListeners()
        // channels can take focus in neither mode.
        channels?.isFocusable = false
        channels?.isFocusableInTouchMode = false
        // Being lateinit, progressView throws if it is read before this assignment.
        progressView = progress
        // Expand the header while the top controls have focus and show the side panel label on its back button
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, _ ->
            if (backButton.hasFocus() || tabs.layoutManager?.focusedChild != null || userAvatar != null && userAvatar.hasFocus())
                // The && binds tighter than ||, so the avatar check is one term that is skipped
                // when the layout has no userAvatar. The header is 200.dp while the top controls
                // have focus and 50.dp otherwise.
                back.animateHeight(200.dp)
            else back.animateHeight(50.dp)

            // The panel opens to 120.dp with its label only while its back button has focus, and
            // otherwise collapses to 1.dp.
            if (leftPanelBackButton != null && leftPanelBackButton.hasFocus()){
                leftPanel?.animateWidth(120.dp)
                leftPanelText?.show()
            }else{
                leftPanelText?.gone()
                leftPanel?.animateWidth(1.dp)
            }
        }

    }

    private fun initUser() {
        // With no saved profile, the avatar gets neither an image nor a click handler.
        prefs.getUserProfile()?.let { user ->
            userAvatar?.let { iv ->
                Glide.with(this).load(user.image).circleCrop().into(iv)
            }
            userAvatar?.setOnClickListener {
                // The profile is passed to the next screen as a JSON string under "user_data".
                startActivity(Intent(this, ProfileData::class.java)
                        .putExtra("user_data", Gson().toJson(user)))
            }
        }
    }

    override fun <T> loadData(data: T?, pullToRefresh: Boolean) {
        presenter.loadScreen(serviceId)
    }

    private fun initManager() {

    }

    private fun initAdapters() {
        tabs.show()
        tabs.adapter = tabsAdapter.apply {
            setOnItemClick {
                // Ignores taps while a type request is pending (cleared in showBlocks or
                // showError) and taps on the tab already selected.
                if (!typeIsLoading && !it.isSelected) {
                    progress.show()
                    // loadType runs before selectItem, so the flag is already set and this tab
                    // counts as selected for any later tap.
                    loadType(serviceId, it)
                    tabsAdapter.selectItem(it)
                }
            }
        }
    }

    private fun initListeners() {
        backButton.setOnClickListener {
            finish()
        }
        leftPanelBackButton?.setOnClickListener {
            finish()
        }
    }

    override fun showError(message: String) {
        // The super<ServiceView> form chooses which supertype's showError implementation runs.
        super<ServiceView>.showError(message)
        // A failed type load lets the tabs be tapped again.
        typeIsLoading = false
        progress.gone()
        showErrorDialog(message)
    }

    override fun viewService(response: ServiceResponse) {
        // Types are set up only when the response has a banner, so without one the tabs stay empty
        // and no blocks are requested.
        response.banner?.let { banner ->
            initBanner(banner)
            initTypes(response.movie_types)
        }
    }

    private fun initTypes(movie_types: ArrayList<MovieType>?) {
        // A null or empty list leaves the tabs empty and loads nothing. The first type is marked
        // selected before it is added, so a tap on it is ignored.
        if (!movie_types.isNullOrEmpty()) {
            movie_types.first().isSelected = true
            tabsAdapter.addData(movie_types)
            // Requests blocks for the first tab right away without checking typeIsLoading, which
            // then blocks tab taps until the reply comes.
            loadType(serviceId, tabsAdapter.getFirstItem())
        }
    }

    override fun showBlocks(blocks: MovieBlocks) {
        typeIsLoading = false
        progress.gone()
        // Blocks from the previous type are cleared first, and new views are appended in response
        // order.
        mainList.removeAllViews()
        for (element in blocks.movie_blocks) {
            // Blocks with a null type are skipped by continue, and any other unmatched type string
            // adds nothing.
            when (element.type ?: continue) {
                "movies" -> initMoviesBlock(element)
                "watchroom" -> initWatchroomBlock(element)
                "collection" -> initCollectionBlock(element)
            }
        }
    }

    private fun initCollectionBlock(element: MovieBlock) {
        // Null or empty items add no view, so no empty titled rows appear. After filtering, a
        // block whose items are all of other classes still shows its title with an empty list.
        if (element.items != null && element.items.isNotEmpty()) {
            val view = layoutInflater.inflate(R.layout.layout_film_collections_list, mainList, false)
            // filterIsInstance keeps only MoviesCollection items and drops the rest.
            val list = element.items.filterIsInstance<MoviesCollection>()
            view.collectionsTitle.text = element.name
            view.collectionsRecycler.adapter = CollectionListAdapter(list)
            view.tag = "collection"
            mainList?.addView(view)
        }
    }

    private fun initWatchroomBlock(element: MovieBlock) {
        if (element.items != null && element.items.isNotEmpty()) {
            val view = layoutInflater.inflate(R.layout.layout_film_wideitem_list, mainList, false)
            val list = element.items.filterIsInstance<Watchroom>()
            view.wideFilmTitle.text = element.name
            view.wideRecycler.adapter = WatchRoomsListAdapter(list)
            // This is the only block that sets a horizontal layout manager in code.
            view.wideRecycler.layoutManager = LinearLayoutManager(App.context, LinearLayoutManager.HORIZONTAL, false)
            view.tag = "watchroom"
            mainList?.addView(view)
        }
    }

    private fun initMoviesBlock(element: MovieBlock) {
        if (element.items != null && element.items.isNotEmpty()) {
            val view = layoutInflater.inflate(R.layout.layout_film_shortitem_list, mainList, false)
            val list = element.items.filterIsInstance<Movie>()
            view.seeAll.backgroundTintList = ContextCompat.getColorStateList(this, R.color.color_list)
            view.shortItemTitle.text = element.name
            view.shortRecycler.adapter = MoviesListAdapter(list).apply {
                setOnMovieClick {
                    // Taps on movies with a null id are ignored.
                    onMovieClick(it.id ?: return@setOnMovieClick)
                }
            }
            // "See all" appears only for blocks whose target is "filter". It sends the block's
            // filter, wrapped in FilterObject and serialized to JSON, together with the block name
            // to CategoryActivity.
            if (element.target == "filter") {
                view.seeAll.show()
                view.seeAll.setOnClickListener {
                    startActivity(Intent(this@ServiceActivity, CategoryActivity::class.java)
                            .putExtra("filter", Gson().toJson(FilterObject(element.filter)))
                            .putExtra("category_name", element.name))
                }
            }
            view.tag = "movies"
            mainList?.addView(view)
        }
    }

    /**
     * link is the movie id, sent under "movie_link".
     */
    private fun onMovieClick(link: Long) {
        startActivity(Intent(this, MoviePreviewActivity::class.java)
                .putExtra("movie_link", link))
    }

    private fun loadType(serviceId: Long, type: MovieType) {
        presenter.loadType(serviceId, type)
        // Set after the request is issued; tab taps stay blocked until showBlocks or showError
        // resets it.
        typeIsLoading = true
    }

    private fun initBanner(banner: Banner) {
        // bg_image fills the backdrop and image fills ipTvImage.
        Glide.with(this).load(banner.bg_image).into(backdrop)
        Glide.with(this).load(banner.image).into(ipTvImage)
    }


}
