/*
 * Shows an incoming chat message in a FastAdapter list. FastAdapter inflates the layout from
 * layoutRes, wraps it through getViewHolder and calls bindView. bindView fills in the message
 * text, the sender name colored by admin status, and a circle-cropped avatar that Glide loads from
 * the message's URL.
 */
package sapphire.player.screens.watchtogether.chat.adapter_items

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import sapphire.player.R
import sapphire.player.model.chat.ChatMessage

class ChatInAdapterItem(private val chatMessage: ChatMessage) : AbstractItem<ChatInAdapterItem.ChatInAdapterItemVH>() {
    companion object {
        /**
         * FastAdapter tells item kinds apart by type, so this value must differ from the other
         * chat items' 1 and 3.
         */
        private const val itemType = 2
    }

    inner class ChatInAdapterItemVH(itemView: View) : FastAdapter.ViewHolder<ChatInAdapterItem>(itemView) {
        override fun bindView(item: ChatInAdapterItem, payloads: List<Any>) {
            itemView.findViewById<TextView>(R.id.message).text = item.chatMessage.message
            itemView.findViewById<TextView>(R.id.username).text = item.chatMessage.userName
            // Both branches set the color, so a recycled view never keeps red from an earlier
            // admin message.
            if (item.chatMessage.isAdmin){
                itemView.findViewById<TextView>(R.id.username).setTextColor(Color.RED)
            }else{
                itemView.findViewById<TextView>(R.id.username).setTextColor(itemView.context.getColor(R.color.colorAccent))
            }
            val avatar = itemView.findViewById<ImageView>(R.id.avatar)
            Glide.with(avatar).load(item.chatMessage.avatarUrl).circleCrop()
                .into(itemView.findViewById<ImageView>(R.id.avatar))

        }

        override fun unbindView(item: ChatInAdapterItem) {
        }
    }

    override val type: Int
        get() = itemType

    override fun getViewHolder(v: View): ChatInAdapterItemVH {
        return ChatInAdapterItemVH(v)
    }

    override val layoutRes: Int
        get() = R.layout.chat_in_message_adapter_layout

}
