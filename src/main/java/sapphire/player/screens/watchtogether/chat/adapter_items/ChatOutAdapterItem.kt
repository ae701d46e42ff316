/*
 * Shows a chat message in the outgoing message layout. FastAdapter inflates that layout and
 * creates the holder through getViewHolder, and bindView sets only the message text, with no name
 * or avatar.
 */
package sapphire.player.screens.watchtogether.chat.adapter_items

import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import sapphire.player.R
import sapphire.player.model.chat.ChatMessage

class ChatOutAdapterItem(private val chatMessage: ChatMessage) : AbstractItem<ChatOutAdapterItem.ChatOutAdapterItemVH>() {
    companion object {
        private const val itemType = 1
    }

    inner class ChatOutAdapterItemVH(itemView: View) : FastAdapter.ViewHolder<ChatOutAdapterItem>(itemView) {
        override fun bindView(item: ChatOutAdapterItem, payloads: List<Any>) {
            itemView.findViewById<TextView>(R.id.message).text = item.chatMessage.message
        }

        /**
         * Nothing is cleared on unbind, because the next bindView overwrites the text.
         */
        override fun unbindView(item: ChatOutAdapterItem) {
        }
    }

    override val type: Int
        get() = itemType

    override fun getViewHolder(v: View): ChatOutAdapterItemVH {
        return ChatOutAdapterItemVH(v)
    }

    override val layoutRes: Int
        get() = R.layout.chat_out_message_adapter_layout

}
