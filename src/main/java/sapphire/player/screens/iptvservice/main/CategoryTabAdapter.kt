/*
 * Shows IPTV categories as selectable tabs. addData appends categories to the list, and selectItem
 * sets or clears each stored category's isSelected flag, then asks only the rows whose flag
 * matters to rebind. bind copies that flag and the name into the row's views. A tap passes the
 * bound category to the callback from setOnItemClick, which must be set before any row is tapped.
 */
package sapphire.player.screens.iptvservice.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import sapphire.player.R
import sapphire.player.model.service.IpTvCategory

class CategoryTabAdapter : RecyclerView.Adapter<CategoryTabAdapter.MyHolder>() {
    /**
     * This is lateinit, so a tap before setOnItemClick has run throws instead of being ignored.
     */
    private lateinit var listener:(IpTvCategory)->Unit
    private var data: ArrayList<IpTvCategory> = ArrayList()

    fun setOnItemClick(l: (IpTvCategory) -> Unit) {
        listener = l
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_iptv_category, parent, false)
        return MyHolder(view)
    }

    /**
     * New rows go after the existing ones. With 3 rows and 5 added, the notice covers positions 3
     * to 7 and the old rows are not rebound.
     */
    fun addData(list: ArrayList<IpTvCategory>) {
        val max = data.size
        data.addAll(list)
        notifyItemRangeInserted(max, list.size)
    }

    /**
     * Matches by id, so an equal category from elsewhere works. A row that matches is notified
     * even if it was already selected. Rows that neither match nor were selected are left alone.
     */
    fun selectItem(item: IpTvCategory) {

        data.forEachIndexed { index: Int, ipTvCategory: IpTvCategory ->
            if (ipTvCategory.id == item.id) {
                ipTvCategory.isSelected = true
                notifyItemChanged(index)
            } else {
                if (ipTvCategory.isSelected == true) {
                    ipTvCategory.isSelected = false
                    notifyItemChanged(index)
                }
            }

        }
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: IpTvCategory? = null

        init {
            item?.let { category ->

                itemView.setOnClickListener { listener(category) }
            }
        }

        fun bind(position: Int) {
            item = data[position]
            item?.let { item ->
                itemView.findViewById<FrameLayout>(R.id.root).isSelected = item.isSelected == true
                itemView.findViewById<TextView>(R.id.categoryName).text = item.name
                // The handler reads item at tap time, so a recycled holder reports the category it
                // shows now.
                itemView.setOnClickListener { listener(this.item!!) }
            }

        }
    }

    /**
     * Throws on an empty list. viewTabs reads it only after adding a non-empty list.
     */
    val firstItem: IpTvCategory
        get() = data[0]


}
