/*
 * Turns one WatchTogetherDialogFragment.AppInfo entry into a row of the invite list. bindView
 * shows the entry's icon and name, and the identifier is derived from the package name of its
 * resolved activity. Type 1 separates these rows from CopyAppLinkAdapterItem, which uses the same
 * layout.
 */
package sapphire.player.screens.watchtogether.adapter_items

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import sapphire.player.R
import sapphire.player.screens.watchtogether.WatchTogetherDialogFragment

class SendInviteAdapterItem(val info: WatchTogetherDialogFragment.AppInfo) : AbstractItem<SendInviteAdapterItem.SendInviteAdapterItemVH>() {
    companion object {
        private const val viewType = 1
    }

    inner class SendInviteAdapterItemVH(itemView: View) : FastAdapter.ViewHolder<SendInviteAdapterItem>(itemView) {
        override fun bindView(item: SendInviteAdapterItem, payloads: List<Any>) {
            itemView.findViewById<ImageView>(R.id.image).setImageDrawable(item.info.icon)
            itemView.findViewById<TextView>(R.id.name).text = item.info.name
        }

        override fun unbindView(item: SendInviteAdapterItem) {

        }
    }

    override fun getViewHolder(v: View): SendInviteAdapterItemVH {
        return SendInviteAdapterItemVH(v)
    }

    /**
     * Widens the package name's Int hash to Long, so entries with the same package name, or with
     * names that hash alike, get the same identifier; writes are ignored.
     */
    override var identifier: Long
        get() = info.resolveInfo.activityInfo.packageName.hashCode().toLong()
        set(value) {}

    override val layoutRes: Int
        get() = R.layout.send_invites_adapter_item_layout

    override val type: Int
        get() = viewType
}
