/*
 * Shows the watch-together chat in a bottom sheet that opens fully expanded and is sized to two
 * thirds of the screen height. When the view is created, it loads the view model's lastMessages
 * into a FastAdapter list. It then appends each chat event that eventLiveData emits while the view
 * exists and resets the view model's unreadCount. Messages go out through sendChatMessage from the
 * keyboard send action or the send button, and the input field is cleared afterwards. Keyboard
 * visibility changes resize the sheet and scroll to the newest item.
 */
package sapphire.player.screens.watchtogether.chat

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil
import sapphire.player.R
import sapphire.player.extensions.getDp
import sapphire.player.model.chat.ChatMessage
import sapphire.player.screens.watchtogether.activity.WatchTogetherViewModel
import sapphire.player.screens.watchtogether.chat.adapter_items.ChatInAdapterItem
import sapphire.player.screens.watchtogether.chat.adapter_items.ChatInSystemAdapterItem
import sapphire.player.screens.watchtogether.chat.adapter_items.ChatOutAdapterItem
import sapphire.player.utils.view.SpaceItemDecoraton
import timber.log.Timber

class WatchTogetherChatDialogFragment : BottomSheetDialogFragment() {

    /**
     * Read in onViewCreated to load history and subscribe, so it must be set before the view is
     * created. If it is still null then, no history loads and no events are observed. The send
     * handlers read it again on each tap.
     */
    var viewModel: WatchTogetherViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect if called before the dialog is built, so it belongs here and
        // not in onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogStyle_Transparent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.watch_together_chat_dialog_layout, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        val bottomSheetBehavior = (dialog as BottomSheetDialog).behavior
        // With peekHeight 0 the collapsed position has no visible height, so the sheet opens
        // either fully expanded or not at all.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.peekHeight = 0
        return dialog
    }

    /**
     * Nothing in this class calls this method, so the sheet height follows a rotation only when
     * the owner calls it.
     */
    fun onOrientationChanged() {
        updateHeight()
    }

    override fun onResume() {
        super.onResume()
        updateHeight()
    }

    private fun updateHeight() {
        // The division happens before the multiplication, in integers: 1920 gives 640 * 2 = 1280,
        // and 1000 gives 333 * 2 = 666. If the view or its layoutParams are null, nothing changes.
        view?.minimumHeight = resources.displayMetrics.heightPixels / 3 * 2
        view?.layoutParams?.height = view?.minimumHeight?:0
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener { dismiss() }

        // A fresh list is built on each view creation, and the observer and scroll callbacks below
        // all capture it.
        val itemAdapter = ItemAdapter<IItem<*>>()
        val fastAdapter = FastAdapter.with(itemAdapter)

        viewModel?.lastMessages?.forEach {
            // isMyMessage is checked before systemEvent, and `== true` treats null as false.
            // Outgoing and system items carry only the text. History items are built without
            // isAdmin, but live items pass it.
            if (it.isMyMessage == true) {
                itemAdapter.add(ChatOutAdapterItem(ChatMessage(it.message, null, null)))
            } else if (it.systemEvent == true) {
                itemAdapter.add(
                    ChatInSystemAdapterItem(
                        ChatMessage(it.message, null, null)
                    )
                )
            } else {
                itemAdapter.add(
                    ChatInAdapterItem(
                        ChatMessage(
                            it.message,
                            it.userName,
                            it.avatarUrl
                        )
                    )
                )
            }
        }

        requireView().findViewById<RecyclerView>(R.id.chatRecycler).adapter = fastAdapter
        requireView().findViewById<RecyclerView>(R.id.chatRecycler).addItemDecoration(
            SpaceItemDecoraton(
                10,
                64,
                5
            )
        )

        // Only scrolls when there are items, so the target position is never -1. The sheet may be
        // closed before the scroll runs, hence view?.
        if (fastAdapter.itemCount > 0) {
            // The target index is read when the runnable runs, so it points at the last item at
            // that moment.
            requireView().findViewById<RecyclerView>(R.id.chatRecycler).postDelayed({
                this@WatchTogetherChatDialogFragment.view?.findViewById<RecyclerView>(R.id.chatRecycler)?.smoothScrollToPosition(fastAdapter.itemCount - 1)
            }, 400)
        }

        requireView().findViewById<AppCompatEditText>(R.id.send_message)
            .setOnEditorActionListener { textView, actionId, keyEvent ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // The text is sent as read, then setText(null) empties the field. Returning
                    // true consumes the send action, and other actions are passed on.
                    viewModel?.sendChatMessage(requireView().findViewById<AppCompatEditText>(R.id.send_message).text.toString())
                    requireView().findViewById<AppCompatEditText>(R.id.send_message).setText(null)
                    true
                } else {
                    false
                }
            }

        requireView().findViewById<ImageView>(R.id.send).setOnClickListener {
            viewModel?.sendChatMessage(requireView().findViewById<AppCompatEditText>(R.id.send_message).text.toString())
            requireView().findViewById<AppCompatEditText>(R.id.send_message).setText(null)
        }

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed. Null
        // events and non-chat events are ignored.
        viewModel?.eventLiveData?.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                if (it.isChat) {
                    it.chat?.let { chat ->
                        if (chat.isMyMessage == true) {
                            itemAdapter.add(ChatOutAdapterItem(ChatMessage(chat.message, null, null)))
                        } else if (chat.systemEvent) {
                            itemAdapter.add(
                                ChatInSystemAdapterItem(
                                    ChatMessage(chat.message, null, null)
                                )
                            )
                        } else {
                            itemAdapter.add(
                                ChatInAdapterItem(
                                    ChatMessage(
                                        chat.message,
                                        chat.userName,
                                        chat.avatarUrl, chat.isAdmin
                                    )
                                )
                            )
                        }
                    }
                    // The chat is on screen, so new messages do not count as unread.
                    viewModel?.unreadCount = 0

                    requireView().findViewById<RecyclerView>(R.id.chatRecycler).postDelayed({
                        // This scroll has no item-count check, unlike the initial scroll.
                        this@WatchTogetherChatDialogFragment.view?.findViewById<RecyclerView>(R.id.chatRecycler)?.smoothScrollToPosition(fastAdapter.itemCount - 1)
                    }, 400)
                }
            }
        })
        // Opening the sheet marks all earlier messages as read.
        viewModel?.unreadCount = 0

        // The host activity must be an AppCompatActivity, otherwise this cast throws. The listener
        // is tied to the view lifecycle.
        KeyboardVisibilityEvent.setEventListener(
            activity as AppCompatActivity,
            viewLifecycleOwner,
            object : KeyboardVisibilityEventListener {
                override fun onVisibilityChanged(isOpen: Boolean) {
                    if (isOpen) {
                        // Shrink the sheet to the space left above the keyboard
                        val rootView = view.rootView
                        // Example: with the root view at 2000 px and the sheet at 1300 px, diff is
                        // 700. On a 2000 px screen at density 2 (40 dp = 80 px), the height
                        // becomes 2000 - 700 - 80 = 1220.
                        val diff: Int = rootView.height - view.height
                        val screenHeight: Int = resources.displayMetrics.heightPixels
                        Timber.d("$diff")
                        Timber.d("${resources.displayMetrics.heightPixels}")
                        view.layoutParams.height = (screenHeight - diff) - 40.getDp()
                    } else {
                        // When the keyboard closes, the height returns to two thirds of the
                        // screen.
                        updateHeight()
                    }
                    // The new layoutParams height only takes effect after a layout pass.
                    view.requestLayout()
                    view.invalidate()

                    requireView().findViewById<RecyclerView>(R.id.chatRecycler).post {
                        // coerceAtLeast(0) keeps the target at 0 when the list is empty.
                        this@WatchTogetherChatDialogFragment.view?.findViewById<RecyclerView>(R.id.chatRecycler)?.smoothScrollToPosition(
                            (fastAdapter.itemCount - 1).coerceAtLeast(0)
                        )
                    }
                }
            })

        // dialog is null when the fragment is not shown as a dialog, and then the keyboard is not
        // opened automatically.
        dialog?.let {
            UIUtil.showKeyboardInDialog(
                it,
                requireView().findViewById<AppCompatEditText>(R.id.send_message)
            )
        }
    }

}
