/*
 * Hosts the main screen: a bottom bar switches the single container between a title list,
 * favourites and search. onCreate sets the layout, wires the bar and shows the title screen. It
 * then checks the connection with pingService and leaves for NoNetworkActivity if that fails.
 * Every switch is a back-stack transaction, and a back-stack listener keeps currentScreen and the
 * highlighted tab in step with the fragment on top. Title-list clicks and a block chosen in prefs
 * both open a new SearchFragment preset with a filter. The title and favourite fragments are
 * reused, while search gets a new instance each time.
 */
package sapphire.player.screens.main

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sapphire.player.R
import sapphire.player.generals.prefs
import sapphire.player.model.search.FilterItem
import sapphire.player.screens.main.favoriteFragment.FavouriteFragment
import sapphire.player.screens.main.searchFragment.SearchFragment
import sapphire.player.screens.main.titleFragment.TitleFragment

class DashboardActivity : BaseNetworkCheckActivity() {

    /**
     * The tab treated as active; bar clicks compare against it to skip the tab already shown.
     * selectScreen, openTitleWithFilter and the back-stack listener all update it.
     */
    var currentScreen = MainScreens.TITLE

    /**
     * Index 0 is the title list and 1 is favourites, matching the tab numbers used by selectTitle.
     * The same two instances are put back into the container on each switch instead of being
     * recreated.
     */
    private val mainFragments = arrayListOf<Fragment>(
        TitleFragment().also {
            // A click delivers a pair whose first value is the filter list and second is the title
            // text, both handed to openTitleWithFilter.
            it.setOnItemClickListener { data ->
                openTitleWithFilter(data.first, data.second)
            }
        },
        FavouriteFragment()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before initBottomNav looks up its views, and before onResume uses
        // them: the coroutine runs at once up to the ping.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            setContentView(R.layout.activity_main)
            initBottomNav()

            // On a failed ping this activity finishes, and the status bar colour, notification
            // channel and back-stack listener are never set up.
            if (!pingService()) {
                onNetworkLost()
                return@launch
            }

            window.statusBarColor = ContextCompat.getColor(this@DashboardActivity, R.color.colorTransparent)
            createNotificationChannel()

            // After a back press pops an entry, the top fragment decides which tab is current and
            // highlighted; any other fragment type leaves both unchanged.
            supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    supportFragmentManager.fragments.lastOrNull()?.let {
                        when (it) {
                            is TitleFragment -> {
                                currentScreen = MainScreens.TITLE
                                selectTitle(0)
                            }
                            is FavouriteFragment -> {
                                currentScreen = MainScreens.FAVOURITE
                                selectTitle(1)
                            }
                            is SearchFragment -> {
                                currentScreen = MainScreens.SEARCH
                                selectTitle(2)
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onNetworkAvailable() {}

    /**
     * Finishing here means back from NoNetworkActivity does not return to this screen.
     */
    override fun onNetworkLost() {
        startActivity(Intent(this, NoNetworkActivity::class.java))
        finish()
    }

    /**
     * Every tab switch adds a back-stack entry, including the first title screen. For example,
     * after Title then Favourite there are 2 entries; back leaves 1 and shows the title, and back
     * again leaves 0, so the activity finishes instead of showing an empty container.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (supportFragmentManager.backStackEntryCount == 0) {
            finish()
        }
    }

    /**
     * Channels exist only from API 26 (O), so older devices skip this. Calling it on every launch
     * is allowed, because registering an existing channel ID does not create a second channel.
     */
    fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val channelId = getString(R.string.notification_channel_id)
            val channelName = getString(R.string.by_default)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelId, channelName, importance)

            // Register the channel with the system
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Views come from activity_main, so this must run after setContentView. Ignoring taps on the
     * current tab keeps repeated taps from stacking duplicate back-stack entries.
     */
    fun initBottomNav() {
        findViewById<View>(R.id.bottomNavTitle).setOnClickListener {
            if (currentScreen != MainScreens.TITLE) selectScreen(MainScreens.TITLE)
        }
        findViewById<View>(R.id.bottomNavFavourite).setOnClickListener {
            if (currentScreen != MainScreens.FAVOURITE) selectScreen(MainScreens.FAVOURITE)
        }
        findViewById<View>(R.id.bottomNavSearch).setOnClickListener {
            if (currentScreen != MainScreens.SEARCH) selectScreen(MainScreens.SEARCH)
        }

        selectScreen(MainScreens.TITLE)
    }

    /**
     * currentScreen is set before addToBackStack, so each entry and fragment tag is named after
     * the target screen. commit only schedules the transaction, while the tab highlight changes at
     * once.
     */
    private fun selectScreen(screen: MainScreens) {
        val transaction = supportFragmentManager.beginTransaction()
        when (screen) {
            MainScreens.TITLE -> {
                currentScreen = MainScreens.TITLE
                transaction
                    .addToBackStack(currentScreen.toString())
                    .replace(R.id.mainFrame, mainFragments[0], screen.toString())
                selectTitle(0)
            }
            MainScreens.FAVOURITE -> {
                currentScreen = MainScreens.FAVOURITE
                transaction
                    .addToBackStack(currentScreen.toString())
                    .replace(R.id.mainFrame, mainFragments[1], screen.toString())
                selectTitle(1)
            }
            MainScreens.SEARCH -> {
                currentScreen = MainScreens.SEARCH
                transaction
                    .addToBackStack(currentScreen.toString())
                    .replace(R.id.mainFrame, SearchFragment().also { it.clearFilter() }, screen.toString())
                selectTitle(2)
            }
        }
        transaction.commit()
    }

    /**
     * Resets the text colour and drawable tint of all three tab labels to grey, then colours one
     * accent: 0 is title, 1 favourites, 2 search. Any other value leaves all three grey.
     */
    fun selectTitle(title: Int) {
        TextViewCompat.setCompoundDrawableTintList(
            findViewById<TextView>(R.id.searchText),
            ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.base_grey)
            )
        )
        findViewById<TextView>(R.id.searchText).setTextColor(
            ContextCompat.getColor(this, R.color.base_grey)
        )

        TextViewCompat.setCompoundDrawableTintList(
            findViewById<TextView>(R.id.favouriteText),
            ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.base_grey)
            )
        )
        findViewById<TextView>(R.id.favouriteText).setTextColor(
            ContextCompat.getColor(this, R.color.base_grey)
        )

        TextViewCompat.setCompoundDrawableTintList(
            findViewById<TextView>(R.id.titleText),
            ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.base_grey)
            )
        )
        findViewById<TextView>(R.id.titleText).setTextColor(
            ContextCompat.getColor(this, R.color.base_grey)
        )

        when (title) {
            0 -> {
                TextViewCompat.setCompoundDrawableTintList(
                    findViewById<TextView>(R.id.titleText),
                    ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.colorAccent)
                    )
                )
                findViewById<TextView>(R.id.titleText).setTextColor(
                    ContextCompat.getColor(this, R.color.colorAccent)
                )
            }
            1 -> {
                TextViewCompat.setCompoundDrawableTintList(
                    findViewById<TextView>(R.id.favouriteText),
                    ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.colorAccent)
                    )
                )
                findViewById<TextView>(R.id.favouriteText).setTextColor(
                    ContextCompat.getColor(this, R.color.colorAccent)
                )
            }
            2 -> {
                TextViewCompat.setCompoundDrawableTintList(
                    findViewById<TextView>(R.id.searchText),
                    ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.colorAccent)
                    )
                )
                findViewById<TextView>(R.id.searchText).setTextColor(
                    ContextCompat.getColor(this, R.color.colorAccent)
                )
            }
        }
    }

    /**
     * This also runs right after onCreate, so a block chosen before this activity started opens at
     * once.
     */
    override fun onResume() {
        super.onResume()

        // Launch search result for block
        if (prefs.blockChosen) {
            openTitleWithFilter(prefs.block.filter, "")
            // Clearing the flag makes the block open only once, not on every later resume.
            prefs.blockChosen = false
        }
    }

    /**
     * The target is always a new SearchFragment. The filter and title are set on it before the
     * transaction is committed, and its entry is named SEARCH so back returns to the previous
     * screen.
     */
    private fun openTitleWithFilter(filter: ArrayList<FilterItem>, title: String) {
        currentScreen = MainScreens.SEARCH

        val transaction = supportFragmentManager.beginTransaction()
            .addToBackStack(currentScreen.toString())

        transaction
            .replace(
                R.id.mainFrame,
                SearchFragment().also {
                    it.initiateFilter(filter)
                    it.titleText = title
                },
                MainScreens.SEARCH.toString()
            )
            .commit()

        // The search tab is highlighted even though the move did not come from the bar.
        selectTitle(2)
    }
}
