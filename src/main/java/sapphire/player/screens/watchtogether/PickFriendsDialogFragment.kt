/*
 * Shows a full-height bottom sheet where the user searches for a friend by phone number or name
 * and picks one for the given movie. newInstance stores the movie details as JSON in the
 * arguments, and the lazy movieDetails reads them back to fill the title. Every query change or
 * submit goes to the view model's phone or name lookup, and OnViewCreatedObserver fills the list
 * from usersLiveData. Tapping a row reports that user to onUserPickedListener and dismisses the
 * sheet.
 */
package sapphire.player.screens.watchtogether

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import javax.inject.Inject
import sapphire.player.R
import sapphire.player.extensions.removeNonDigits
import sapphire.player.generals.App
import sapphire.player.model.main.User
import sapphire.player.model.movie.MovieDetails
import sapphire.player.screens.watchtogether.adapter_items.SearchFriendsAdapterItem

class PickFriendsDialogFragment : BottomSheetDialogFragment() {

    @Inject
    lateinit var factory: PickFriendsDialogViewModelFactory

    /**
     * Injection runs at construction, so factory is set before the lazy viewModel can first use
     * it.
     */
    init {
        App.networkComponent.inject(this)
    }

    /**
     * Scoped to this fragment's own viewModelStore and created on first use, here from
     * onViewCreated.
     */
    private val viewModel: PickFriendsDialogViewModel by lazy {
        ViewModelProvider(viewModelStore, factory).get(PickFriendsDialogViewModel::class.java)
    }

    /**
     * Null when there are no arguments or no "DATA" entry, in which case the title text is set to
     * null.
     */
    private val movieDetails: MovieDetails? by lazy {
        Gson().fromJson(arguments?.getString("DATA"), MovieDetails::class.java)
    }

    /**
     * Set by the caller. If it is null, a pick still dismisses the sheet but the picked user goes
     * nowhere.
     */
    var onUserPickedListener: OnUserPickedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogStyle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val view = View.inflate(dialog.context, R.layout.pick_friends_dialog_layout, null)
        dialog.setContentView(view)
        // Height and peek height both equal the display height in pixels, so the sheet opens
        // expanded over the whole screen. On a 2340-pixel-tall display, both are 2340.
        view.layoutParams.height = screenHeight
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.peekHeight = screenHeight
        // The content view is set on the dialog directly, so the view setup is run by hand
        onViewCreated(view, savedInstanceState)
        return dialog
    }

    /**
     * Read again from the current display metrics on each access.
     */
    private val screenHeight: Int
        get() = resources.displayMetrics.heightPixels

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.close).setOnClickListener { dismiss() }

        view.findViewById<TextView>(R.id.title).text = movieDetails?.name

        val dividerItemDecoration = DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL)
        val drawable = ColorDrawable(view.context.getColor(R.color.color_dusk))
        drawable.setBounds(0, 0, 1, 1)
        dividerItemDecoration.setDrawable(drawable)

        view.findViewById<RecyclerView>(R.id.suggestionsRecycler)
                .addItemDecoration(dividerItemDecoration)

        val itemAdapter = ItemAdapter<SearchFriendsAdapterItem>()
        val fastAdapter = FastAdapter.with(itemAdapter)

        view.findViewById<RecyclerView>(R.id.suggestionsRecycler).adapter = fastAdapter

        // Observed with the fragment as lifecycle owner. Results arrive after either query
        // listener starts a load.
        viewModel.usersLiveData.observe(this,
                OnViewCreatedObserver(view, itemAdapter))

        // Returning true marks the click as handled.
        fastAdapter.onClickListener = { _, _, item, _ ->
            onUserPickedListener?.onUserPicked(item.user)
            dismiss()
            true
        }

        view.findViewById<SearchView>(R.id.search).setIconifiedByDefault(false)
        // The ?. skips this when the inner text field is not found.
        view.findViewById<SearchView>(R.id.search).findViewById<EditText>(R.id.search_src_text)?.setBackgroundColor(Color.TRANSPARENT)
        // The object implements both the framework and AppCompat listener interfaces. The
        // AppCompat SearchView here calls the AppCompat one.
        view.findViewById<SearchView>(R.id.search).setOnQueryTextListener(
                object : android.widget.SearchView.OnQueryTextListener,
                        androidx.appcompat.widget.SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        // A null query skips this check and falls through to a name search with
                        // null.
                        if (query != null && query.isBlank()) {
                            itemAdapter.clear()
                            return true
                        }

                        // Phone search only when the digits left by removeNonDigits form a number
                        // above zero. An all-zero input goes to name search, and so do over 19
                        // digits, which do not fit a Long.
                        if (query != null && removeNonDigits(query).isNotEmpty() &&
                                (removeNonDigits(query).toLongOrNull() ?: 0) > 0) {
                            viewModel.loadUsersByPhone(query)
                        } else {
                            viewModel.loadUsersByName(query)
                        }
                        return true
                    }

                    // Runs on every keystroke, so the list follows the text as it is typed. A
                    // blank text empties it at once without a lookup.
                    override fun onQueryTextChange(newText: String?): Boolean {
                        if (newText != null && newText.isBlank()) {
                            itemAdapter.clear()
                            return true
                        }

                        // Same routing as on submit. The raw text, not the stripped digits, is
                        // what the lookup receives.
                        if (newText != null && removeNonDigits(newText).isNotEmpty() &&
                                (removeNonDigits(newText).toLongOrNull() ?: 0) > 0) {
                            viewModel.loadUsersByPhone(newText)
                        } else {
                            viewModel.loadUsersByName(newText)
                        }
                        return true
                    }
                })
        // Gives the search field focus as soon as the view is set up.
        view.findViewById<SearchView>(R.id.search).requestFocusFromTouch()
    }

    interface OnUserPickedListener {
        fun onUserPicked(user: User)
    }

    companion object {
        /**
         * The "DATA" key must match the one movieDetails reads. The Bundle is sized for that
         * single entry.
         */
        fun newInstance(details: MovieDetails): PickFriendsDialogFragment {
            val fragment = PickFriendsDialogFragment()
            fragment.arguments = Bundle(1).apply {
                putString("DATA", Gson().toJson(details))
            }
            return fragment
        }
    }
}
