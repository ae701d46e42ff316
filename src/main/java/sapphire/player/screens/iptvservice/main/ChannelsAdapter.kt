/*
 * Binds channel images into rows and sends taps to an optional callback. The adapter keeps the
 * caller's list object itself. addChannels appends to that list and notifies only the inserted
 * range, so the caller's list grows with it.
 */
package sapphire.player.screens.iptvservice.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import sapphire.player.R
import sapphire.player.model.retrofit.iptv.IpTvChannel

class ChannelsAdapter(val data: ArrayList<IpTvChannel>) :
    RecyclerView.Adapter<ChannelsAdapter.MyHolder>() {
    /**
     * Nullable, so taps before setOnItemClick do nothing.
     */
    private var listener: ((IpTvChannel) -> Unit)? = null

    fun setOnItemClick(l: (IpTvChannel) -> Unit) {
        listener = l
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return MyHolder(view)
    }

    /**
     * With 20 rows and 20 added, the insertion is announced at position 20 with count 20.
     */
    fun addChannels(items: ArrayList<IpTvChannel>) {
        val max = data.size
        data.addAll(items)
        notifyItemRangeInserted(max, items.size)
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: IpTvChannel? = null

        fun bind(position: Int) {
            item = data[position]
            item?.let {
                // Starting a Glide load into the same view replaces any earlier request on a
                // recycled holder.
                Glide.with(itemView.context).load(it.image).into(itemView.findViewById<ImageView>(R.id.channelImage))
            }
            item?.let { item ->
                itemView.setOnClickListener {
                    listener?.invoke(item)
                }
            }

        }
    }
}
