/*
 * Runs the app's main page: it signs the user in or loads their profile, fetches the page content,
 * and handles taps by opening other screens. The fragment passes itself as a TitleView to the view
 * model. The view model gets the inflater and the mainLinear parent from it and calls back
 * addView, onUserLoaded and the click handlers. bind sets up three LiveData observers and chooses
 * between opening auth and loading data. loadData clears the container and requests the page
 * again. backgroundCounter and isAuthLaunched are state shared between the lifecycle callbacks and
 * those view callbacks.
 */
package sapphire.player.screens.main.titleFragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.gson.Gson
import javax.inject.Inject
import sapphire.player.R
import sapphire.player.extensions.gone
import sapphire.player.extensions.openBrowser
import sapphire.player.extensions.show
import sapphire.player.generals.App
import sapphire.player.generals.prefs
import sapphire.player.model.movie.MoviesCollection
import sapphire.player.model.search.FilterItem
import sapphire.player.model.user.UserProfile
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.screens.auth.AuthActivity
import sapphire.player.screens.base.BaseFragment
import sapphire.player.screens.base.showErrorDialog
import sapphire.player.screens.collection.AllCollectionsActivity
import sapphire.player.screens.collection.CollectionActivity
import sapphire.player.screens.main.DashboardActivity
import sapphire.player.screens.movie.MoviePreviewActivity
import sapphire.player.screens.user_data.user_profile.ProfileData
import sapphire.player.screens.watchtogether.activity.WatchTogetherUserActivity
import sapphire.player.utils.view.OnlyVerticalSwipeRefreshLayout

class TitleFragment : BaseFragment(R.layout.fragment_main), TitleView {

    @Inject
    lateinit var factory: TitleViewModelFactory

    init {
        // Injection runs at construction, so factory is set before the lazy viewModel is first
        // read; reading viewModel without it would throw for an uninitialized lateinit.
        App.networkComponent.inject(this)
    }

    /**
     * Counts views appended through addView since the last clear; it decides each block's
     * background stripe.
     */
    private var backgroundCounter = 0

    private val viewModel by lazy {
        // Scoped to the fragment's own viewModelStore, so the same model is returned for this
        // fragment instance on every access.
        ViewModelProvider(viewModelStore, factory)[TitleViewModel::class.java]
    }

    /**
     * Set when the auth screen is opened; onResume reads it to reload the page once on return.
     */
    private var isAuthLaunched: Boolean = false

    /**
     * Stays null until setOnItemClickListener is called; until then showAllBlockInFilter does
     * nothing.
     */
    private var listenerClickAll: (((pair: Pair<ArrayList<FilterItem>, String>) -> Unit))? = null

    fun setOnItemClickListener(listener: (Pair<ArrayList<FilterItem>, String>) -> Unit) {
        listenerClickAll = listener
    }

    override fun onResume() {
        super.onResume()
        // Set when the auth screen was opened. On the way back the whole page is reloaded as well,
        // and the flag is cleared so later resumes only refresh the user, who needs a token.
        if (isAuthLaunched) {
            isAuthLaunched = false
            loadData<Any>(null)
        }
        if (prefs.token != null) {
            viewModel.loadUser(this)
        }
    }

    override fun showAllBlockInFilter(filter: ArrayList<FilterItem>, title: String) {
        listenerClickAll?.invoke(Pair(filter, title))
    }

    override lateinit var progressView: View

    override val inflater: LayoutInflater
        get() = layoutInflater

    override val parent: ViewGroup
        get() = requireView().findViewById(R.id.mainLinear)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.updateToken()
        // A pull-to-refresh reloads the whole page, not only the user.
        requireView().findViewById<OnlyVerticalSwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { loadData<Any>(null, true) }
    }

    override fun bind(savedInstanceState: Bundle?) {
        backgroundCounter = 0

        progressView = requireView().findViewById(R.id.progressScreen)

        viewModel.profileLiveData.observe(viewLifecycleOwner, Observer {
            it?.let { viewModel.renderUser(it, this) }
        })

        viewModel.mainPageLiveData.observe(viewLifecycleOwner, Observer {
            it?.let { viewModel.renderMainPage(it, this) }
        })

        viewModel.loadingLiveData.observe(viewLifecycleOwner, Observer {
            // Only the Boolean half of the pair is used: true shows the full-screen progress view
            // and the swipe spinner, false hides both.
            if (it.second) progressView.show() else progressView.gone()
            requireView().findViewById<OnlyVerticalSwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = it.second
        })

        // The first-launch flag is cleared at once, so auth opens automatically only one time. The
        // page is not loaded here; the reload happens in onResume because isAuthLaunched is set.
        if (prefs.isFirstLaunch) {
            isAuthLaunched = true
            prefs.isFirstLaunch = false
            requireView().findViewById<LinearLayout>(R.id.authButton)?.show()
            requireView().findViewById<LinearLayout>(R.id.authButton)?.setOnClickListener { startAuth() }
            startAuth()
        } else {
            // Without a token there is no user to load, so only the sign-in button is shown. With
            // a token, the avatar spinner stays visible until onUserLoaded hides it.
            if (prefs.token == null) {
                requireView().findViewById<LinearLayout>(R.id.authButton)?.show()
                requireView().findViewById<LinearLayout>(R.id.authButton)?.setOnClickListener { startAuth() }
            } else {
                requireView().findViewById<ProgressBar>(R.id.userProgress)?.show()
                viewModel.loadUser(this)
            }

            loadData<Any>(null)
        }
        // Clears any refresh indicator left over from before bind.
        requireView().findViewById<OnlyVerticalSwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
    }

    override fun onUserLoaded(data: UserProfile?) {
        // A null profile is ignored, which leaves the user spinner showing.
        data?.let { user ->
            requireView().findViewById<ProgressBar>(R.id.userProgress)?.gone()
            requireView().findViewById<ImageView>(R.id.userAvatar).show()
            prefs.setUserProfile(user)

            Glide.with(this)
                    .load(user.image)
                    .circleCrop()
                    .into(requireView().findViewById(R.id.userAvatar))

            requireView().findViewById<TextView>(R.id.userId).text = user.name
            requireView().findViewById<ImageView>(R.id.userAvatar)?.setOnClickListener {
                // The profile travels to the profile screen as Gson JSON under "user_data", and
                // the result comes back to onActivityResult with profileRequestCode.
                startActivityForResult(Intent(context, ProfileData::class.java).putExtra("user_data", Gson().toJson(user)), profileRequestCode)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == profileRequestCode && resultCode == Activity.RESULT_OK) {
            // The application context is taken before finish() because the hosting activity goes
            // away. Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. The net
            // effect is a fresh DashboardActivity.
            val context = context?.applicationContext
            activity?.finish()
            context?.startActivity(
                Intent(
                    context,
                    DashboardActivity::class.java
                ).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            )
        }
    }

    /**
     * The data and pullToRefresh arguments are not used; the container is always cleared, striping
     * restarts, and the page is fetched again.
     */
    override fun <T> loadData(data: T?, pullToRefresh: Boolean) {
        // The order matters: the old blocks and the stripe count are reset before getPage adds new
        // ones. Without the reset, a refresh would stack duplicate blocks.
        requireView().findViewById<LinearLayout>(R.id.mainLinear).removeAllViews()
        backgroundCounter = 0
        viewModel.getPage(this)
    }

    override fun addView(view: View) {
        // The first three appended views (counter 0, 1, 2) keep their own background. Counter 3 is
        // odd and gets base_dark_grey, 4 gets colorPrimaryDark, 5 gets grey again, and so on.
        if (backgroundCounter > 2)
            if (backgroundCounter % 2 == 0) view.setBackgroundColor(resources.getColor(R.color.colorPrimaryDark, null))
            else view.setBackgroundColor(resources.getColor(R.color.base_dark_grey, null))
        backgroundCounter++
        requireView().findViewById<LinearLayout>(R.id.mainLinear).addView(view)
    }

    override fun addView(view: View, position: Int) {
        // Positional inserts skip the striping and do not advance backgroundCounter.
        requireView().findViewById<LinearLayout>(R.id.mainLinear).addView(view, position)
    }

    override fun onError(message: String?) {
        // A null message shows nothing. No dialog appears either when the fragment has no context.
        message?.let {
            context?.showErrorDialog(it)
        }
    }

    //Support methods
    private fun startAuth() {
        startActivity(Intent(context, AuthActivity::class.java))
        // The flag is set after the launch, so the next onResume reloads the page and clears it.
        isAuthLaunched = true
    }

    override fun onMovieClick(movieId: Long) {
        val intent = Intent(context, MoviePreviewActivity::class.java)
        // The movie id is sent as a Long under the "movie_link" key.
        intent.putExtra("movie_link", movieId)
        startActivity(intent)
    }

    override fun onLinkClick(url: String) {
        context?.openBrowser(url)
    }

    override fun onWatchroomClick(watchroom: Watchroom) {
        val intent = Intent(context, WatchTogetherUserActivity::class.java)
        intent.action = Intent.ACTION_VIEW
        // The room link is passed as the intent's data URI with ACTION_VIEW, not as an extra.
        intent.data = Uri.parse(watchroom.roomLink)
        startActivity(intent)
    }

    override fun showAllCollections(collections: List<MoviesCollection>) {
        startActivity(AllCollectionsActivity.createIntent(context, collections))
    }

    /**
     * Request code that ties the profile screen's result back to onActivityResult.
     */
    private val profileRequestCode = 118

    override fun onCollectionClick(collection: MoviesCollection) {
        with(CollectionActivity::class.java) {
            // Inside with, this is the CollectionActivity class, not the fragment, so it serves as
            // the Intent target.
            val intent = Intent(context, this)
            intent.putExtra("collection_id", collection.id)
            intent.putExtra("collection_name", collection.name)
            startActivity(intent)
        }
    }
}
