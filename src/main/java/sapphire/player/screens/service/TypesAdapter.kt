/*
 * Shows a growing list of MovieType tabs and reports taps through one listener. addData appends
 * items and notifies only the inserted range. selectItem flags entries with the chosen id and
 * clears the rest. bind reads the item at its position and attaches the click listener again on
 * each bind.
 */
package sapphire.player.screens.service

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import sapphire.player.R
import sapphire.player.model.retrofit.service.MovieType

class TypesAdapter : RecyclerView.Adapter<TypesAdapter.MyHolder>() {

    private var data = ArrayList<MovieType>()
    /**
     * Must be set through setOnItemClick before any item is tapped, or the tap throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listener: (MovieType) -> Unit

    fun setOnItemClick(l: (MovieType) -> Unit) {
        listener = l
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.activity_service_tab_item, parent, false)
        return MyHolder(view)
    }

    fun addData(list: ArrayList<MovieType>) {
        val prevSize = data.size
        data.addAll(list)
        // For example, with 3 items and 2 added, positions 3 and 4 are reported as inserted.
        notifyItemRangeInserted(prevSize, list.size)
    }

    fun selectItem(item: MovieType) {
        data.forEachIndexed { index, type ->
            if (type.id == item.id) {
                type.isSelected = true
                notifyItemChanged(index)
            } else if (type.isSelected) {
                type.isSelected = false
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException if no data has been added yet.
     */
    fun getFirstItem() = data[0]

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: MovieType? = null

        init {
            val item = item
            if (item != null) {
                itemView.setOnClickListener { listener.invoke(item) }
            }
        }

        fun bind(position: Int) {
            item = data[position]
            item?.let {
                itemView.findViewById<View>(R.id.root).also { view ->
                    view.findViewById<TextView>(R.id.categoryName).isSelected = it.isSelected
                }
                itemView.findViewById<TextView>(R.id.categoryName).text = it.name
                // Reassigned on every bind, so a recycled holder reports the item it currently
                // shows.
                itemView.setOnClickListener { _ -> listener.invoke(it) }
            }
        }
    }
}
