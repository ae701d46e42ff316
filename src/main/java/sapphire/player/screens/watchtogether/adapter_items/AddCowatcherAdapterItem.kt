/*
 * Supplies a fixed, non-selectable row for the pick-friends list. FastAdapter creates its view
 * holder through getViewHolder, and bindView fills the row with a constant icon and label rather
 * than user data. Its type value 2 separates it from CowatcherAdapterItem rows, which use type 1
 * and the same layout.
 */
package sapphire.player.screens.watchtogether.adapter_items

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import sapphire.player.R

class AddCowatcherAdapterItem: AbstractItem<AddCowatcherAdapterItem.AddCowatcherAdapterItemVH>() {
    companion object {
        private const val itemType = 2
    }

    inner class AddCowatcherAdapterItemVH(itemView: View) : FastAdapter.ViewHolder<AddCowatcherAdapterItem>(itemView) {
        override fun bindView(item: AddCowatcherAdapterItem, payloads: List<Any>) {
            itemView.findViewById<ImageView>(R.id.avatar).setImageResource(R.drawable.find_friend)
            itemView.findViewById<TextView>(R.id.name).text="Найти человека"
        }

        override fun unbindView(item: AddCowatcherAdapterItem) {

        }
    }

    override fun getViewHolder(v: View): AddCowatcherAdapterItemVH {
        return AddCowatcherAdapterItemVH(v)
    }

    /**
     * Returns -1 for every instance and ignores writes, so all such rows share one identifier.
     */
    override var identifier: Long
        get() = -1
        set(value) {}

    override val layoutRes: Int
        get() = R.layout.pick_friends_adapter_item_layout

    override val type: Int
        get() = itemType

    /**
     * Always false, with writes ignored, so the adapter's selection handling never marks this row.
     */
    override var isSelectable: Boolean
        get() = false
        set(value) {}
}
