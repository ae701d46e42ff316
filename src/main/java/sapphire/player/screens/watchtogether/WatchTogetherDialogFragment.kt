/*
 * A bottom sheet for setting up a shared viewing room: it lists co-watchers, offers invite
 * targets, lets the user pick a series episode and toggle open access, then launches the watching
 * screen. The room and movie arrive as JSON strings in the arguments under "DATA" and "DATA2" and
 * are parsed lazily on first use. User actions call load methods on the injected view model. Its
 * LiveData results rebuild the adapters or update the room in place. The episode picker must be
 * set up by renderSeries before getEpisodeId can read the chosen episode.
 */
package sapphire.player.screens.watchtogether

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.diff.FastAdapterDiffUtil
import com.mikepenz.fastadapter.select.getSelectExtension

import javax.inject.Inject

import sapphire.player.R
import sapphire.player.extensions.getDp
import sapphire.player.extensions.show
import sapphire.player.extensions.snackbar
import sapphire.player.extensions.toMessage
import sapphire.player.extensions.toast
import sapphire.player.generals.App
import sapphire.player.model.main.User
import sapphire.player.model.movie.MovieDetails
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.screens.movie.EpisodeAdapter
import sapphire.player.screens.movie.SeasonTabAdapter
import sapphire.player.screens.watchtogether.activity.WatchTogetherActivity
import sapphire.player.screens.watchtogether.adapter_items.AddCowatcherAdapterItem
import sapphire.player.screens.watchtogether.adapter_items.CopyAppLinkAdapterItem
import sapphire.player.screens.watchtogether.adapter_items.CowatcherAdapterItem
import sapphire.player.screens.watchtogether.adapter_items.SendInviteAdapterItem
import sapphire.player.utils.view.HorizontalSpaceItemDecoraton

class WatchTogetherDialogFragment : BottomSheetDialogFragment() {

    @Inject
    lateinit var factory: PickFriendsDialogViewModelFactory

    /**
     * Injection runs at construction, so factory is set before the lazy viewModel first reads it.
     */
    init {
        App.networkComponent.inject(this)
    }

    private val viewModel: PickFriendsDialogViewModel by lazy {
        ViewModelProvider(
            viewModelStore,
            factory
        ).get(PickFriendsDialogViewModel::class.java)
    }

    /**
     * Parsed once from the "DATA" argument written by newInstance. Later successful room changes
     * are copied into this same instance, so every later read sees the updated fields.
     */
    private val watchroom by lazy {
        Gson().fromJson(
            arguments?.getString("DATA"),
            Watchroom::class.java
        )
    }

    private val movieDetails by lazy {
        Gson().fromJson(
            arguments?.getString("DATA2"),
            MovieDetails::class.java
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The sheet opens fully expanded. A peek height of 0 leaves no half-collapsed resting
        // height.
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.peekHeight = 0
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.watch_together_dialog_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.title).text = watchroom.movie?.name

        // One decoration instance is added to both the co-watcher and invite recyclers.
        val spacing = HorizontalSpaceItemDecoraton(
            0,
            12,
            6
        )

        // The list starts with the add tile, so the user can pick friends before loadCowatchers
        // returns.
        val cowatchersAdapter = ItemAdapter.items<IItem<*>>()

        cowatchersAdapter.add(AddCowatcherAdapterItem())

        val adapter = FastAdapter.with(cowatchersAdapter)
        // Stable ids let the adapter be searched by id with getItemById when a picked user is
        // checked for duplicates.
        adapter.setHasStableIds(true)

        // Multi-select is enabled. Taps on co-watchers are handled below by selecting or
        // deselecting them explicitly.
        adapter.getSelectExtension().apply {
            isSelectable = true
            multiSelect = true
            selectOnLongClick = true
        }

        // Tapping a co-watcher toggles membership. A selected item is deselected and removed from
        // the room; an unselected one is selected and added. A missing user id is sent as 0.
        adapter.onClickListener = { v, a, item, p ->
            when (item) {
                is CowatcherAdapterItem -> {
                    if (item.isSelected) {
                        adapter.getSelectExtension().deselect(p)
                        viewModel.loadRemoveWatchers(
                            watchroom.id,
                            arrayOf(item.cowatcher.id ?: 0)
                        )
                    } else {
                        adapter.getSelectExtension().select(p)
                        viewModel.loadAddWatchers(watchroom.id, arrayOf(item.cowatcher.id ?: 0))
                    }
                    true
                }
                is AddCowatcherAdapterItem -> {
                    // The friend picker opens as a child dialog. Its callback adds a user only
                    // when the adapter has no item with that user's id, so picking the same friend
                    // twice makes no second add request.
                    PickFriendsDialogFragment.newInstance(movieDetails)
                        .apply {
                            onUserPickedListener = (object :
                                PickFriendsDialogFragment.OnUserPickedListener {
                                override fun onUserPicked(user: User) {
                                    if (adapter.getItemById(user.id ?: 0) == null) {
                                        cowatchersAdapter.add(CowatcherAdapterItem(user).apply {
                                            isSelected = true
                                        })
                                        viewModel.loadAddWatchers(watchroom.id, arrayOf(user.id ?: 0))
                                    }
                                }
                            })
                        }
                        .show(childFragmentManager, null)
                    true
                }
                else -> false
            }
        }

        requireView().findViewById<RecyclerView>(R.id.contacts_recycler).adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.contacts_recycler)
            .addItemDecoration(spacing)

        // Each successful load replaces the whole list with the add tile followed by one item per
        // watcher. A null list leaves only the tile. On failure a snackbar is shown, but only if
        // the fragment still has a view.
        viewModel.cowatchersLiveData.observe(
            viewLifecycleOwner
        ) { result ->
            result.fold(onSuccess = { watchers ->
                FastAdapterDiffUtil.set(
                    cowatchersAdapter,
                    listOf(AddCowatcherAdapterItem()) + watchers.orEmpty().map { w ->
                        CowatcherAdapterItem(w)
                    }
                )
            }, onFailure = { ex ->
                this@WatchTogetherDialogFragment.view?.snackbar(ex.toMessage())
            })
        }

        viewModel.loadCowatchers()

        /* initialize inviteAdapter */
        val inviteAdapter = ItemAdapter.items<IItem<*>>()

        val inviteFastAdapter =
            FastAdapter.with(inviteAdapter)
        requireView().findViewById<RecyclerView>(R.id.inviteRecycler).adapter =
            inviteFastAdapter

        requireView().findViewById<RecyclerView>(R.id.inviteRecycler)
            .addItemDecoration(spacing)

        /* add copy app link item */
        inviteAdapter.add(CopyAppLinkAdapterItem())

        // The invite list is rebuilt the same way: the copy-link tile always comes first, then one
        // share item per app found.
        viewModel.appInfoLiveData.observe(
            viewLifecycleOwner
        ) { appsList ->
            FastAdapterDiffUtil.set(
                inviteAdapter,
                listOf(CopyAppLinkAdapterItem()) + appsList.map { i ->
                    SendInviteAdapterItem(i)
                }
            )
        }

        // Invite apps are queried only while a context is attached.
        context?.packageManager?.let { packageManager -> viewModel.loadInviteApps(packageManager) }

        inviteFastAdapter.onClickListener = { _, _, item, _ ->
            when (item) {
                is CopyAppLinkAdapterItem -> {
                    // Copies the room link to the clipboard as plain text with a labelled clip,
                    // then confirms with a toast.
                    val clipboard =
                        context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = ClipData.newPlainText(
                        "Ссылка на приложение "
                                + getString(R.string.app_name), watchroom.roomLink
                    )
                    clipboard?.setPrimaryClip(clip)

                    context?.toast("Ссылка скопирована в буфер обмена")
                }

                is SendInviteAdapterItem -> {
                    // Builds an explicit ACTION_SEND intent for the exact activity the user
                    // picked, carrying the room link as plain text.
                    val app = item.info.resolveInfo.activityInfo
                    val name = ComponentName(
                        app.applicationInfo.packageName, app.name
                    )

                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.putExtra(Intent.EXTRA_TEXT, watchroom.roomLink)
                    shareIntent.type = "text/plain"
                    shareIntent.component = name

                    startActivity(shareIntent)
                }
            }

            true
        }

        // The season and episode pickers are built only for serials.
        if (movieDetails != null && movieDetails!!.isSerial) {
            renderSeries()
        }

        requireView().findViewById<FrameLayout>(R.id.button).setOnClickListener {
            // The launched screen gets the room JSON as "DATA" and the movie JSON as "DATA3".
            startActivity(Intent(context, WatchTogetherActivity::class.java).apply {
                putExtra("DATA", watchroom.toJson())

                // pass the position of the chosen episode within its season
                val episode = getEpisodeId() ?: 0
                // The index is sent only for a chosen episode with an id above 0. For example, if
                // a season's episode ids are 11, 12 and 13 and 12 is chosen, "DATA2" is 1. If no
                // season contains the id, "DATA2" is left out.
                if (episode > 0) {
                    val s = movieDetails?.serial_data?.firstOrNull { s ->
                        s.episodes.indexOfFirst { e ->
                            e.id == episode
                        } >= 0
                    }

                    if (s != null) {
                        putExtra("DATA2", s.episodes.indexOfFirst { e -> e.id == episode })
                    }
                }

                putExtra("DATA3", Gson().toJson(movieDetails))
            })
            dismiss()
        }

        // A non-null updated room is merged into the current watchroom with copyParams. Errors are
        // reported on the serial details panel.
        viewModel.watchroomChangeLiveData.observe(viewLifecycleOwner) { result ->
            result.fold(onSuccess = { w ->
                w?.let { watchroom.copyParams(it) }
            }, onFailure = { ex ->
                requireView().findViewById<LinearLayout>(R.id.serial_details).snackbar(ex.message)
            })
        }

        // Any toggle sends the current access value and chosen episode together, so the server
        // receives both settings on each change.
        requireView().findViewById<SwitchCompat>(R.id.openAccess).setOnCheckedChangeListener { _, _ ->
            viewModel.loadChangeWatchroom(watchroom.id, getAccess(), getEpisodeId())
        }
    }

    /**
     * Returns the id of the episode chosen in the episode recycler, or null for a movie that is
     * not a serial. This expects the recycler's adapter to be an EpisodeAdapter, which
     * renderSeries installs.
     */
    private fun getEpisodeId(): Long? {
        return if (movieDetails == null || movieDetails!!.isSerial) {
            requireView().findViewById<RecyclerView>(R.id.seriesRecycler)
                .let { rv ->
                    val episodeAdapter = rv.adapter as EpisodeAdapter
                    episodeAdapter.chosen?.id
                }
        } else {
            null
        }
    }

    private fun renderSeries() {
        requireView().findViewById<LinearLayout>(R.id.serial_details).show()

        // Tapping a season tab loads that season's episodes into the episode recycler.
        requireView().findViewById<RecyclerView>(R.id.seasonsReycler).let { rv ->
            val adapter = SeasonTabAdapter()
            val items =  movieDetails?.serial_data ?: emptyList()
            adapter.addData(items)
            adapter.setOnItemClick { s ->
                requireView().findViewById<RecyclerView>(R.id.seriesRecycler).let { rv ->
                    val episodeAdapter = rv.adapter as EpisodeAdapter
                    episodeAdapter.setData(s.episodes)
                }
            }

            rv.adapter = adapter
        }

        // The episode list starts with the episodes of the season whose active_tab is 1. Tapping
        // an episode sends a room change with the current access setting and that episode's id.
        requireView().findViewById<RecyclerView>(R.id.seriesRecycler).let { rv ->
            val adapter = EpisodeAdapter(getDp(107))
            val items = movieDetails?.serial_data?.first { s -> s.active_tab == 1 }?.episodes ?: emptyList()
            adapter.addData(items)
            adapter.setOnItemClick { e ->
                viewModel.loadChangeWatchroom(watchroom.id, getAccess(), e.id)
            }

            rv.adapter = adapter
        }
    }

    /**
     * Maps the open-access switch to "public" when checked and "private" otherwise.
     */
    private fun getAccess(): String {
        return requireView().findViewById<SwitchCompat>(R.id.openAccess).let { switch ->
            if (switch != null && switch.isChecked) "public" else "private"
        }
    }

    companion object {
        /**
         * Serializes both objects to JSON under the same keys the lazy properties read back.
         */
        fun newInstance(watchroom: Watchroom, movieDetails: MovieDetails): WatchTogetherDialogFragment {
            val args = Bundle(2).apply {
                this.putString("DATA", watchroom.toJson())
                this.putString("DATA2", Gson().toJson(movieDetails))
            }
            return WatchTogetherDialogFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Describes one share target. resolveInfo supplies the package and activity used for the
     * explicit invite intent.
     */
    class AppInfo(var icon: Drawable?, var name: String, val resolveInfo: ResolveInfo)
}
