/*
 * Turns a User into a selectable row of the pick-friends list. FastAdapter creates the view holder
 * through getViewHolder, and bindView reads the item's user for the avatar and name and its
 * isSelected flag for the highlight. The identifier comes from the user id, and type 1 separates
 * these rows from the add-person row that shares the layout.
 */
package sapphire.player.screens.watchtogether.adapter_items

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import sapphire.player.R
import sapphire.player.extensions.getDrawable
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.model.main.User

class CowatcherAdapterItem(val cowatcher: User) : AbstractItem<CowatcherAdapterItem.CowatcherAdapterItemVH>() {
    companion object {
        private const val itemType = 1
    }

    inner class CowatcherAdapterItemVH(itemView: View) : FastAdapter.ViewHolder<CowatcherAdapterItem>(itemView) {
        override fun bindView(item: CowatcherAdapterItem, payloads: List<Any>) {
            // Glide loads the user's image into the avatar, cropped to a circle, with the request
            // tied to the avatar view itself.
            Glide.with(itemView.findViewById<ImageView>(R.id.avatar)).load(item.cowatcher.image).circleCrop().into(itemView.findViewById<ImageView>(R.id.avatar))
            // A null name is shown as the literal text "null".
            itemView.findViewById<TextView>(R.id.name).text = item.cowatcher.name ?: "null"
            // Both branches set the foreground and the check mark, because a recycled holder may
            // still show the previous row's selection state.
            if (item.isSelected) {
                itemView.findViewById<ImageView>(R.id.avatar).foreground = itemView.getDrawable(R.drawable.avatar_selected_drawable)
                itemView.findViewById<ImageView>(R.id.check).show()
            } else {
                itemView.findViewById<ImageView>(R.id.avatar).foreground = null
                itemView.findViewById<ImageView>(R.id.check).gone()
            }
        }

        override fun unbindView(item: CowatcherAdapterItem) {

        }
    }

    override fun getViewHolder(v: View): CowatcherAdapterItemVH {
        return CowatcherAdapterItemVH(v)
    }

    /**
     * Uses the user id, or 0 when it is null, so all users without an id share identifier 0;
     * writes are ignored.
     */
    override var identifier: Long
        get() = cowatcher.id ?: 0
        set(value) {}

    override val layoutRes: Int
        get() = R.layout.pick_friends_adapter_item_layout

    override val type: Int
        get() = itemType

    /**
     * Always true so the adapter can toggle selection, which bindView then reflects.
     */
    override var isSelectable: Boolean
        get() = true
        set(value) {}
}
