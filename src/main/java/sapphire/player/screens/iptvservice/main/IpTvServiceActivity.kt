/*
 * Drives the IPTV screen through the presenter. onCreate asks for the screen. viewMain shows the
 * banner, attaches the tabs and asks for them. viewTabs selects and loads the first category.
 * viewCategoryChannels shows a fresh paged grid, and scrolling to its end asks for the next page,
 * which addChannels appends. categoryIsLoading is the shared guard: it is set before each request
 * and cleared on success or in showError, so tab taps and paging wait meanwhile.
 */
package sapphire.player.screens.iptvservice.main

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.annotation.CallSuper
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import sapphire.player.R
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.generals.App
import sapphire.player.model.retrofit.iptv.ChannelsListData
import sapphire.player.model.retrofit.iptv.IpTvChannel
import sapphire.player.model.service.IpTvBannerData
import sapphire.player.model.service.IpTvCategory
import sapphire.player.screens.base.BaseMvpActivity
import sapphire.player.screens.base.showErrorDialog
import sapphire.player.screens.iptvservice.channel.IpTvPlayerActivity

class IpTvServiceActivity : BaseMvpActivity<IpTvServiceView, IpTvServicePresenter>(),
    IpTvServiceView {
    private var tabsAdapter: CategoryTabAdapter = CategoryTabAdapter()
    private var channelAdapter: ChannelsAdapter? = null
    /**
     * The category requested most recently; paging uses it.
     */
    private var currentCategory: IpTvCategory? = null
    /**
     * The category whose channels are on screen; showError goes back to it.
     */
    private var shownCategory: IpTvCategory? = null
    private var categoryIsLoading: Boolean = false
    /**
     * Starts from the page number the server returns and rises by one with each appended page.
     */
    private var currentPage: Int = 0
    private var currentDataCount: Int = 0
    /**
     * Total channel count reported by the server; paging stops once the loaded count reaches it.
     */
    private var currentMaxCount: Int = 0
    override lateinit var progressView: View

    @CallSuper
    override fun showContent() {
        super.showContent()
    }

    @CallSuper
    override fun <T> showData(data: T) {
        super.showData(data)
    }

    @CallSuper
    override fun showLoading() {
        super.showLoading()
    }

    @CallSuper
    override fun <T> loadData(data: T?, pullToRefresh: Boolean) {
        // The arguments are ignored; every call asks for the whole screen.
        presenter.loadScreen()
    }

    override fun createPresenter(): IpTvServicePresenter {
        return App.networkComponent.ipTvMainPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service)
        loadData(null)
        initListeners()
        progressView = findViewById(R.id.progress)
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
    }

    override fun showError(message: String) {
        super.showError(message)
        // A failed category or page frees the tabs and paging again, on the category shown.
        categoryIsLoading = false
        shownCategory?.let { currentCategory = it; tabsAdapter.selectItem(it) }
        showErrorDialog(this, message)
    }

    override fun viewMain(data: IpTvBannerData) {
        // The tabs adapter is attached before loadTabs, so viewTabs has a list to fill.
        initMainBanner(data)

        initTabs(data.all_channels_tab_text)
        presenter.loadTabs()
    }

    private fun initMainBanner(data: IpTvBannerData) {
        data.banner?.let { bannerData ->
            Glide.with(this).load(bannerData.bg_image).into(findViewById<ImageView>(R.id.backdrop))
            Glide.with(this).load(bannerData.image).into(findViewById<ImageView>(R.id.ipTvImage))

        }

    }

    private fun initTabs(allChannelsTabText: String?) {
        findViewById<RecyclerView>(R.id.tabs).adapter = tabsAdapter.apply {
            setOnItemClick {
                // A tab whose isSelected is null is ignored too, because false == null is false.
                if (!categoryIsLoading && it.isSelected == false) {
                    findViewById<ProgressBar>(R.id.progress).show()
                    loadCategory(it)
                    // The selection moves before the channels arrive.
                    tabsAdapter.selectItem(it)
                }
            }
        }
    }

    private fun loadCategory(category: IpTvCategory) {
        categoryIsLoading = true
        currentCategory = category
        presenter.loadCategory(category)
    }

    /**
     * Each category gets a new adapter, so the grid restarts from the server's first page for it.
     */
    override fun viewCategoryChannels(item: ChannelsListData, cat: IpTvCategory) {
        currentMaxCount = item.all_count
        currentCategory = cat
        shownCategory = cat
        currentDataCount = item.channels.size
        currentPage = item.page
        categoryIsLoading = false
        findViewById<ProgressBar>(R.id.progress).gone()
        // The adapter keeps item.channels itself, so later pages are appended into this list.
        channelAdapter = ChannelsAdapter(item.channels).also { adapter ->
            adapter.setOnItemClick { startChannelActivity(it) }
        }
        findViewById<RecyclerView>(R.id.channels).adapter = channelAdapter
        findViewById<RecyclerView>(R.id.channels).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = findViewById<RecyclerView>(R.id.channels).layoutManager
                // The channels list must use a GridLayoutManager, or this cast throws.
                val pos = (lm as GridLayoutManager).findLastVisibleItemPosition()
                // With 20 of 57 loaded, the last visible position 19 gives 19+1 == 20 and 20 < 57,
                // so page currentPage+1 is requested. At 57 of 57 the check fails and paging
                // stops.
                if (pos + 1 == currentDataCount && currentDataCount < currentMaxCount && !categoryIsLoading) {
                    loadMoreChannels(currentCategory!!)
                }
            }
        })

    }

    private fun loadMoreChannels(category: IpTvCategory) {
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
        categoryIsLoading = true
        // The page is advanced once its channels arrive.
        presenter.loadMoreChannels(category, currentPage + 1)
    }

    override fun addChannels(items: ArrayList<IpTvChannel>) {
        findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        categoryIsLoading = false
        currentPage++
        channelAdapter?.addChannels(items)
        // The count comes back from the adapter, so the next scroll check compares against all
        // rows loaded so far.
        currentDataCount = channelAdapter?.itemCount ?: 0
    }

    override fun viewTabs(categories: ArrayList<IpTvCategory>) {
        // An empty list has no tab to select and no channels to load. Marking the first tab
        // selected also makes the guard in initTabs ignore taps on it.
        if (categories.isEmpty()) return showContent()
        categories.first().isSelected = true
        tabsAdapter.addData(categories)
        // Like a tapped tab, so other tabs wait until its channels arrive.
        loadCategory(tabsAdapter.firstItem)
    }

    private fun startChannelActivity(channel: IpTvChannel) {
        // A channel without an id does not open the player.
        channel.id?.let {
            startActivity(IpTvPlayerActivity.createIntent(this, it))

        }

    }
}
