/*
 * Shows DateItem entries as a list in which one date can be highlighted. The selected flag lives
 * on each DateItem, and clicking a row calls selectItem, which sets that flag on one row and
 * clears it on the others. initData replaces the whole list, and getSelectedItem reads the current
 * choice back.
 */
package sapphire.player.screens.iptvservice.channel.archives

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_date.view.*

import sapphire.player.R
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.model.movie.DateItem

class DateAdapter : RecyclerView.Adapter<DateAdapter.MyHolder>() {
    /**
     * Public and mutable; any change made outside initData needs its own notify call to be drawn.
     */
    val data: MutableList<DateItem> = ArrayList()

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder =
        MyHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_date,
                parent,
                false
            )
        )

    fun initData(array: ArrayList<DateItem>) {
        data.clear()
        data.addAll(array)
        notifyDataSetChanged()
    }

    /**
     * Returns null when no item is selected, which includes an empty list.
     */
    fun getSelectedItem() = data.firstOrNull { it.selected }

    /**
     * Only rows whose flag changes are rebound: with row 2 selected, a click on row 5 clears row 2
     * and sets row 5, notifying just those two rows.
     */
    private fun selectItem(pos: Int) {
        data.forEachIndexed { i, item ->
            if (i == pos) {
                item.selected = true
                notifyItemChanged(i)
            } else if (item.selected) {
                item.selected = false
                notifyItemChanged(i)
            }
        }
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: DateItem? = null

        fun bind(position: Int) {
            item = data[position]
            val view = itemView.dateText
            view.text = "${item?.weekDay} ${item?.date}"
            // The selected row is scaled to 1.4, drawn white and shows view1 and view2; the other
            // rows get their normal scale, grey text and hidden markers.
            if (item?.selected!!) {
                view.scaleX = 1.4f
                view.scaleY = 1.4f
                view.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorWhite))
                itemView.view1.show()
                itemView.view2.show()

            } else {
                view.scaleX = 1.0f
                view.scaleY = 1.0f
                view.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_text))
                itemView.view1.gone()
                itemView.view2.gone()
            }

            item?.let {
                itemView.setOnClickListener {
                    // adapterPosition gives the holder's current place rather than the bound
                    // position; if it is -1, no row matches and any selection is cleared.
                    selectItem(adapterPosition)
                }
            }

        }
    }
}
