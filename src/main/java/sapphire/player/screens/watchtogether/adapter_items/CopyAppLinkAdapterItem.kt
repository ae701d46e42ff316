/*
 * Defines a row for the invite list that shows the send-invites layout exactly as inflated,
 * because bindView sets nothing. Its type 2 separates it from SendInviteAdapterItem rows, which
 * use type 1 and the same layout.
 */
package sapphire.player.screens.watchtogether.adapter_items

import android.view.View
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import sapphire.player.R

class CopyAppLinkAdapterItem: AbstractItem<CopyAppLinkAdapterItem.CopyAppLinkAdapterItemVH>() {
    companion object {
        private const val viewType = 2
    }

    inner class CopyAppLinkAdapterItemVH(itemView: View) : FastAdapter.ViewHolder<CopyAppLinkAdapterItem>(itemView) {
        override fun bindView(item: CopyAppLinkAdapterItem, payloads: List<Any>) {
        }

        override fun unbindView(item: CopyAppLinkAdapterItem) {

        }
    }

    override fun getViewHolder(v: View): CopyAppLinkAdapterItemVH {
        return CopyAppLinkAdapterItemVH(v)
    }

    /**
     * Fixed at -1 with writes ignored, so every instance reports the same identifier.
     */
    override var identifier: Long
        get() = -1
        set(value) {}

    override val layoutRes: Int
        get() = R.layout.send_invites_adapter_item_layout

    override val type: Int
        get() = viewType
}
