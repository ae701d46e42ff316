/*
 * Renders one User as a plain text row in the friend-search results. bindView writes the user's
 * name into the row, and the identifier follows the user id.
 */
package sapphire.player.screens.watchtogether.adapter_items

import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import sapphire.player.R
import sapphire.player.model.main.User

class SearchFriendsAdapterItem(val user: User) : AbstractItem<SearchFriendsAdapterItem.SearchFriendsAdapterItemVH>() {
    companion object {
        private const val viewType = 1
    }

    inner class SearchFriendsAdapterItemVH(itemView: View) : FastAdapter.ViewHolder<SearchFriendsAdapterItem>(itemView) {
        /**
         * Casts the whole item view to TextView, so the root of search_friends_adapter_item_layout
         * must be a TextView or binding throws ClassCastException; a null name shows as "null".
         */
        override fun bindView(item: SearchFriendsAdapterItem, payloads: List<Any>) {
            (itemView as TextView).text = item.user.name ?: "null"
        }

        override fun unbindView(item: SearchFriendsAdapterItem) {

        }
    }

    override fun getViewHolder(v: View): SearchFriendsAdapterItemVH {
        return SearchFriendsAdapterItemVH(v)
    }

    /**
     * The user id, or 0 when it is null, so id-less users share one identifier; writes are
     * ignored.
     */
    override var identifier: Long
        get() = user.id ?: 0
        set(value) {}

    override val layoutRes: Int
        get() = R.layout.search_friends_adapter_item_layout

    override val type: Int
        get() = viewType
}
