/*
 * Shows IPTV channels in a RecyclerView with each channel's image, name, current program and
 * favorite state, keeping favorite channels grouped at the front. addChannels, addToFavorite and
 * removeFromFavorite each rebuild data in one pass that inserts every favorite at index 0 and
 * appends the rest, then redraw the whole list. setChannels takes the list as given, without
 * re-sorting. The favorite flag lives on the channel objects, and bind reads it back to choose the
 * star, label and icon. Row clicks go to the setOnItemClick callback and favorite-button clicks to
 * the setOnFavoriteListener callback, each receiving the channel.
 */
package sapphire.player.screens.iptvservice.channel.channels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

import sapphire.player.R
import sapphire.player.extensions.getDp
import sapphire.player.extensions.gone
import sapphire.player.extensions.isAndroidTV
import sapphire.player.extensions.show
import sapphire.player.model.retrofit.iptv.IpTvChannel

class ChannelsScreenAdapter : RecyclerView.Adapter<ChannelsScreenAdapter.MyHolder>() {
    private var listener: ((item: IpTvChannel) -> Unit)? = null
    fun setOnItemClick(l: (item: IpTvChannel) -> Unit) {
        listener = l
    }

    /**
     * Called from the favorite button. The adapter changes the flag only when addToFavorite or
     * removeFromFavorite is called.
     */
    private var favoriteListener: ((item: IpTvChannel) -> Unit)? = null
    fun setOnFavoriteListener(l: (item: IpTvChannel) -> Unit) {
        favoriteListener = l
    }
    var data = ArrayList<IpTvChannel>()

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_screen_channel, parent, false)
        )
    }

    /**
     * Does no favorite re-sort, so rows keep the given order until the next addChannels call or
     * favorite change.
     */
    fun setChannels(items: ArrayList<IpTvChannel>) {
        data = items
        this.notifyDataSetChanged()
    }

    fun addChannels(items: ArrayList<IpTvChannel>) {
        data.addAll(items)

        // Favorite channels are moved to the front of the list
        val dataOrgAndFirstFav = ArrayList<IpTvChannel>()
        data.forEach {
            if (it.is_favorite != null && it.is_favorite == 1) {
                // Each favorite is inserted at index 0, so favorites end up in reverse order: [A
                // fav, B, C fav] becomes [C, A, B]. Non-favorites keep their order, and a null
                // is_favorite counts as not favorite.
                dataOrgAndFirstFav.add(0, it)
            } else {
                dataOrgAndFirstFav.add(it)
            }
        }
        // Swaps in a new list, so a list handed to setChannels no longer backs the adapter.
        data = dataOrgAndFirstFav

        // The re-sort may move any row, so the whole list is redrawn.
        this.notifyDataSetChanged()
    }

    fun addToFavorite(item: IpTvChannel) {
        // Uses the same one-pass re-sort as addChannels, so each call reverses the favorites
        // already at the front. For example, [F1, F2, X, A] with X added becomes [X, F2, F1, A].
        val dataOrgAndFirstFav = ArrayList<IpTvChannel>()
        data.forEach { channel ->
            if (channel.id == item.id){
                channel.is_favorite = 1
            }
            if (channel.is_favorite != null && channel.is_favorite == 1) {
                dataOrgAndFirstFav.add(0, channel)
            } else {
                dataOrgAndFirstFav.add(channel)
            }
        }
        data = dataOrgAndFirstFav

        this.notifyDataSetChanged()
    }

    fun removeFromFavorite(item: IpTvChannel) {
        // The removed channel is reached while walking the front block but now counts as
        // non-favorite, so it lands right after the remaining favorites: [F1, F2, A] with F1
        // removed gives [F2, F1, A].
        val dataOrgAndFirstFav = ArrayList<IpTvChannel>()
        data.forEach { channel ->
            if (channel.id == item.id){
                channel.is_favorite = 0
            }
            if (channel.is_favorite != null && channel.is_favorite == 1) {
                dataOrgAndFirstFav.add(0, channel)
            } else {
                dataOrgAndFirstFav.add(channel)
            }
        }
        data = dataOrgAndFirstFav

        this.notifyDataSetChanged()
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: IpTvChannel? = null
        fun bind(position: Int) {
            this.item = data[position]
            item?.let {
                // Glide loads the image asynchronously into channelImage, center-cropped and with
                // corners rounded by getDp(5).
                Glide.with(itemView.context).load(it.image)
                    .transform(CenterCrop(), RoundedCorners(getDp(5))).into(itemView.findViewById<ImageView>(R.id.channelImage))
                itemView.findViewById<TextView>(R.id.channelTitle).text = it.name
                itemView.findViewById<TextView>(R.id.channelCurrentProgramm).text = it.current_program?.program_name
                if (it.is_favorite == 1) {
                    itemView.findViewById<ImageView>(R.id.isFavorite).show()
                } else {
                    itemView.findViewById<ImageView>(R.id.isFavorite).gone()
                }
                // The card's selected state follows chosen, which nothing in this adapter changes.
                itemView.findViewById<ConstraintLayout>(R.id.card).isSelected = it.chosen
                if (it.is_favorite == 1) {
                    // textFav is looked up with safe calls, so a row layout without that view
                    // skips the favorite label, icon and click handler.
                    itemView.findViewById<TextView>(R.id.textFav)?.setText(R.string.remove)
                    itemView.findViewById<TextView>(R.id.textFav)
                        ?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_fav_no_select, 0, 0)
                } else {
                    itemView.findViewById<TextView>(R.id.textFav)?.setText(R.string.add_to_favorites)
                    itemView.findViewById<TextView>(R.id.textFav)
                        ?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_fav, 0, 0)
                }
                itemView.findViewById<TextView>(R.id.textFav)?.setOnClickListener {
                    // item is the holder's current channel when the click happens, so a recycled
                    // row reports the channel it now shows.
                    favoriteListener?.invoke(item!!)
                }
            }
            itemView.apply {
                // When isAndroidTV() is true the whole row takes the click; otherwise only the
                // card view does.
                if (this.context.isAndroidTV()){
                    item?.let { channel ->
                        itemView.setOnClickListener {
                            listener?.invoke(channel)
                        }
                    }
                } else {
                    item?.let { channel ->
                        itemView.findViewById<ConstraintLayout>(R.id.card).setOnClickListener {
                            listener?.invoke(channel)
                        }
                    }
                }
            }

        }
    }
}
