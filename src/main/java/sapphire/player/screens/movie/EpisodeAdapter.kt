/*
 * Lists a series' episodes with a thumbnail, name, watched mark, watch progress and a highlight
 * for the chosen episode. Episodes live in an internal list that setData replaces and addData
 * extends, and each call rebinds every row. The chosen state is held in each Episode's own chosen
 * flag: setChosen moves it, the chosen property reads it back and binding draws it. setOnItemClick
 * must be called before any row is tapped, because the listener is lateinit.
 */
package sapphire.player.screens.movie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import sapphire.player.R
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.model.movie.Episode

/**
 * width is written into every row's layout params on bind, and it defaults to wrapping the
 * content.
 */
class EpisodeAdapter(private val width: Int = ViewGroup.LayoutParams.WRAP_CONTENT) : RecyclerView.Adapter<EpisodeAdapter.MyHolder>() {
    /**
     * Created from the first parent's context and reused for all later rows.
     */
    private var inflater: LayoutInflater? = null

    private lateinit var listener: ((Episode) -> Unit)

    private var data = ArrayList<Episode>()

    fun setOnItemClick(l: (Episode) -> Unit) {
        listener = l
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.itemView.layoutParams.width = width

        val item = data[position]

        Glide.with(holder.itemView.context)
                .load(item.image)
                .into(holder.image)

        holder.number.text = item.name

        // Only an is_watched value of 1 shows the mark; any other value hides it.
        holder.seen.visibility = if (item.is_watched == 1) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener {
            // position is the one captured at bind time. setChosen rebinds every row, which
            // refreshes these handlers. It runs first, as the listener may start playback at once,
            // which takes the episode from the chosen flag.
            setChosen(position)
            listener(item)
        }

        // A null percent becomes -1, so the bar is hidden; 40 shows the bar at 40, and 0 hides it.
        if ((item.watched_percent ?: -1) > 0) {
            holder.progress.show()
            holder.progress.progress = (item.watched_percent ?: 0)
        } else {
            holder.progress.gone()
        }

        if (item.chosen) {
            holder.chosenBackground.show()
        } else {
            holder.chosenBackground.gone()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.context)
        }
        return MyHolder(inflater!!.inflate(R.layout.item_episode, parent, false))
    }

    override fun getItemCount() = data.size

    fun addData(list: List<Episode>) {
        data.addAll(list)
        notifyDataSetChanged()
    }

    internal fun setChosen(position: Int) {
        // Clears only the first flagged episode, then flags the given position; a position outside
        // data throws.
        val oldPos = data.indexOfFirst { it.chosen }
        if (oldPos >= 0) data[oldPos].chosen = false
        data[position].chosen = true
        notifyDataSetChanged()
    }

    /**
     * The first flagged episode, or null when none is flagged.
     */
    val chosen: Episode?
        get() = data.firstOrNull { it.chosen }


    /**
     * The new episodes bring their own chosen flags, so the highlight follows the new list.
     */
    fun setData(list: List<Episode>) {
        data.clear()
        data.addAll(list)

        notifyDataSetChanged()
    }


    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each lookup runs once per holder, on first access, and is then reused across binds.
         */
        val number: TextView by lazy { view.findViewById<TextView>(R.id.number) }
        val seen: TextView by lazy { view.findViewById<TextView>(R.id.seen) }
        val image: ImageView by lazy { view.findViewById<ImageView>(R.id.image) }
        val progress: ProgressBar by lazy { view.findViewById<ProgressBar>(R.id.progress) }
        val chosenBackground: View by lazy { view.findViewById<FrameLayout>(R.id.chosenBackground) }

    }
}
