/*
 * Shows a system message in the chat list. FastAdapter inflates the system message layout, builds
 * the holder through getViewHolder, and bindView copies only the message text, so no sender name
 * or avatar is shown.
 */
package sapphire.player.screens.watchtogether.chat.adapter_items

import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import sapphire.player.R
import sapphire.player.model.chat.ChatMessage

class ChatInSystemAdapterItem(private val chatMessage: ChatMessage) : AbstractItem<ChatInSystemAdapterItem.ChatInSystemAdapterItemVH>() {
    companion object {
        /**
         * Type 3 keeps system rows apart from rows of type 2 and type 1 when views are recycled.
         */
        private const val itemType = 3
    }

    inner class ChatInSystemAdapterItemVH(itemView: View) : FastAdapter.ViewHolder<ChatInSystemAdapterItem>(itemView) {
        override fun bindView(item: ChatInSystemAdapterItem, payloads: List<Any>) {
            itemView.findViewById<TextView>(R.id.message).text = item.chatMessage.message
        }

        override fun unbindView(item: ChatInSystemAdapterItem) {
        }
    }

    override val type: Int
        get() = itemType

    override fun getViewHolder(v: View): ChatInSystemAdapterItemVH {
        return ChatInSystemAdapterItemVH(v)
    }

    override val layoutRes: Int
        get() = R.layout.chat_in_system_message_adapter_layout

}
