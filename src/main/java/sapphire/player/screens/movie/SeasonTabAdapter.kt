/*
 * Shows seasons as selectable tabs in a RecyclerView. Selection is stored in each Season's
 * active_tab field, where 1 means selected. bind reads that field to mark the root view selected.
 * A tap calls the click listener, then selectItem, which moves the 1 to the tapped row and
 * refreshes only the rows that changed.
 */
package sapphire.player.screens.movie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import sapphire.player.R
import sapphire.player.model.movie.Season

class SeasonTabAdapter : RecyclerView.Adapter<SeasonTabAdapter.MyHolder>() {
    private var data: ArrayList<Season> = ArrayList()
    /**
     * Tapping a tab throws if setOnItemClick was never called, because the listener is lateinit.
     */
    private lateinit var listener: (Season) -> Unit

    fun setOnItemClick(l: (Season) -> Unit) {
        listener = l
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_seasone_tab, parent, false)
        return MyHolder(view)
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: Season? = null

        init {
            item?.let { season ->
                itemView.setOnClickListener {
                    listener(season)
                }
            }
        }

        fun bind(position: Int) {
            this.item = data[position]

            item?.let { item ->
                val root: FrameLayout = itemView.findViewById(R.id.root)

                // A null active_tab, or any value other than 1, renders the tab unselected.
                root.isSelected = item.active_tab != null && item.active_tab == 1

                val categoryName: TextView = itemView.findViewById(R.id.categoryName)
                categoryName.text = item.name

                // The listener sees the season before selection moves. adapterPosition is read at
                // tap time, so the current row is used.
                itemView.setOnClickListener {
                    listener(item)
                    selectItem(adapterPosition)
                }
            }
        }
    }

    fun addData(list: List<Season>) {
        data.addAll(list)
        // Appends rather than replaces, then rebinds every row.
        notifyDataSetChanged()

    }

    /**
     * Example: with active_tab values 0, 1, 0 and position 2, index 1 becomes 0 and index 2
     * becomes 1. Only those two rows are notified.
     */
    fun selectItem(position: Int) {
        data.withIndex().forEach {

            if (it.index == position) {
                it.value.active_tab = 1
                notifyItemChanged(it.index)
            } else {
                if (it.value.active_tab != null && it.value.active_tab == 1) {
                    it.value.active_tab = 0
                    notifyItemChanged(it.index)
                }
            }

        }

    }

    /**
     * Throws NoSuchElementException when no seasons have been added.
     */
    fun getFirstItem(): Season {
        return data.first()
    }
}
