/*
 * Shows each watch room of a fixed list as a wide card with the movie poster, title, age badge,
 * year and category, owner name and a count of the other watchers. onCreateViewHolder inflates the
 * card and sets its focus enlargement once. onBindViewHolder passes only the position to the
 * holder, which reads the room from data and fills the views. Taps go to the single callback from
 * setOnWatchroomClick, which is read at click time, so it may be set after rows are bound.
 */
package sapphire.player.screens.main.titleFragment.mainAdapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import sapphire.player.R
import sapphire.player.extensions.enlargeOnFocus
import sapphire.player.model.watchroom.Watchroom

import timber.log.Timber

class WatchRoomsListAdapter(val data: List<Watchroom>) :
        RecyclerView.Adapter<WatchRoomsListAdapter.WatchroomHolder>() {

    /**
     * Null until setOnWatchroomClick is called; taps before that do nothing.
     */
    private var listenerWatchRoom: ((Watchroom) -> Unit)? = null
    fun setOnWatchroomClick(l: (Watchroom) -> Unit) {
        listenerWatchRoom = l
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(viewHolder: WatchroomHolder, position: Int) {
        viewHolder.bind(position)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): WatchroomHolder {

        val layoutInflater = LayoutInflater.from(viewGroup.context)

        val holder = WatchroomHolder(layoutInflater.inflate(R.layout.item_wideitem,
                viewGroup, false))

        // Applied once per created card, not on every bind, so recycled cards keep it.
        holder.itemView.enlargeOnFocus()

        return holder
    }

    inner class WatchroomHolder(view: View) : RecyclerView.ViewHolder(view) {

        var item: Watchroom? = null

        fun bind(position: Int) {
            item = data[position]
            val v = itemView
            val item = this.item

            item?.let { watchRoomItem ->
                v.setOnClickListener {
                    listenerWatchRoom?.invoke(watchRoomItem)
                }

                watchRoomItem.movie?.let { movie ->

                    Timber.e(movie.image)
                    Glide.with(v.context)
                            .load(movie.image)
                            .into(v.findViewById<ImageView>(R.id.wideItemImage))

                    v.findViewById<TextView>(R.id.wideItemTitle).text = movie.name

                    val age = v.findViewById<TextView>(R.id.wideItemAge)
                    // For example, an age_limit of 16 shows "16+"; with none the badge is hidden.
                    age.text = "${movie.age_limit}+"
                    age.isVisible = movie.age_limit != null

                    // Cleared first, so a recycled card whose movie has no category shows no genre
                    // from an earlier row; with year 2019 and category Drama the text reads "2019,
                    // Drama".
                    v.findViewById<TextView>(R.id.wideItemGenre).text = null
                    movie.category?.let { category ->
                        v.findViewById<TextView>(R.id.wideItemGenre).text = "${movie.year}, ${category.name}"
                    }

                }

                watchRoomItem.author?.let {
                    v.findViewById<TextView>(R.id.wideItemOwnerName).text = it.name
                }

                // A null watchers list counts as zero. The label shows everyone but one, so 3
                // watchers give "+2 смотрят", while 0 or 1 leave it empty.
                val count = (this.item?.watchers?.size ?: 0)
                if (count > 1) {
                    v.findViewById<TextView>(R.id.wideItemWatchCount).text = "+${count-1} смотрят"
                }
                else{
                    v.findViewById<TextView>(R.id.wideItemWatchCount).text = ""
                }

            }
        }
    }


}
