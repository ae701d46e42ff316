/*
 * A FastAdapter item that shows one watch-history entry as a card with poster, title, age badge,
 * category line and watched progress. FastAdapter reads the layout, type and identifier from the
 * item, builds the inner holder from that layout, and passes the item to bindView. On Android TV
 * the text views stay hidden unless the card has focus, and they are re-evaluated on every focus
 * change.
 */
package sapphire.player.screens.main.titleFragment.mainAdapters

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem

import sapphire.player.R
import sapphire.player.extensions.gone
import sapphire.player.extensions.isAndroidTV
import sapphire.player.extensions.show
import sapphire.player.model.movie.HistoryItem

@Suppress("NAME_SHADOWING", "DEPRECATION")
class HistoryAdapter(val historyItem: HistoryItem) : AbstractItem<HistoryAdapter.HistoryAdapterVH>() {
    override fun getViewHolder(v: View): HistoryAdapterVH {
        return HistoryAdapterVH(v)
    }

    override val layoutRes: Int
        get() = R.layout.history_item

    // The identifier always comes from the history item; assigned values are ignored.
    override var identifier: Long
        get() = this.historyItem.id
        set(value) {}

    /**
     * The same constant is used for every instance, so all history cards share one view type and
     * recycle into each other.
     */
    override val type: Int
        get() = itemType

    companion object {
        const val itemType = 1
    }

    inner class HistoryAdapterVH(itemView: View) : FastAdapter.ViewHolder<HistoryAdapter>(itemView) {
        /**
         * Each view is found on first use and then cached, because a holder keeps the same
         * itemView across binds.
         */
        private val image: ImageView by lazy { itemView.findViewById<ImageView>(R.id.image) }
        private val name: TextView by lazy { itemView.findViewById<TextView>(R.id.name) }
        private val age: TextView by lazy { itemView.findViewById<TextView>(R.id.age) }
        private val progress: ProgressBar by lazy { itemView.findViewById<ProgressBar>(R.id.progress) }
        private val genre: TextView by lazy { itemView.findViewById<TextView>(R.id.genre) }

        override fun bindView(item: HistoryAdapter, payloads: List<Any>) {
            val historyItem = item.historyItem

            Glide.with(image)
                    .load(historyItem.movie.image)
                    .into(image)
            name.text = historyItem.movie.name
            // A null limit becomes -1, so both null and 0 hide the badge, while 16 shows "16+".
            // The cleared text also tells showOrHideOnFocus that there is no badge.
            if (historyItem.movie.age_limit ?: -1 > 0) {
                age.show()
                age.text = "${historyItem.movie.age_limit}+"
            } else {
                age.text = null
                age.gone()
            }

            // With a year, the category name and year are joined by a comma; otherwise only the
            // category name shows.
            if (historyItem.movie.year != null) {
                genre.text = String.format("%s, %s", historyItem.movie.category?.name, historyItem.movie.year)
            } else {
                genre.text = historyItem.movie.category?.name
            }

            // A missing percentage leaves the bar empty.
            progress.progress = historyItem.episode.watched_percent ?: 0

            // Focus is applied at once because a recycled view may already be focused when bound.
            // Each bind sets the listener again, replacing the previous one.
            if (itemView.context.isAndroidTV()) {
                showOrHideOnFocus(itemView.hasFocus())
                itemView.setOnFocusChangeListener { _, hasFocus ->
                    showOrHideOnFocus(hasFocus)
                }
            }
        }

        fun showOrHideOnFocus(hasFocus: Boolean) {
            if (hasFocus) {
                name.show()
                // Only a card with an age limit has a badge to show.
                if (!age.text.isNullOrEmpty()) age.show()
                genre.show()
            } else {
                name.gone()
                age.gone()
                genre.gone()
            }
        }

        override fun unbindView(item: HistoryAdapter) {

        }
    }
}
