/*
 * Shows favourite movies as rows with a poster, a service icon, a title and a year/category line,
 * and passes taps out through two optional callbacks. A row tap reports its Movie. The remove
 * button reports a RemoveFilm that pairs the row's current position with its Movie. The row stays
 * in place until the caller calls removeFilm with that position.
 */
package sapphire.player.screens.main.favoriteFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import sapphire.player.R
import sapphire.player.model.movie.Movie

class FavouriteAdapter : RecyclerView.Adapter<FavouriteAdapter.MyHolder>() {
    private var listener: ((Movie) -> Unit)? = null
    private var removeListener: ((RemoveFilm) -> Unit)? = null
    /**
     * Backing list whose index is the adapter position, so removeFilm and addLastRemoved shift
     * every later row by one.
     */
    var data = arrayListOf<Movie>()
    var removedFilmPosition = 0
    var lastRemovedFilm: Movie? = null

    fun setOnClickListener(l: (Movie) -> Unit) {
        listener = l
    }

    fun setOnRemoveListener(l: (RemoveFilm) -> Unit) {
        removeListener = l
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val item = data[position]

        holder.itemView.apply {
            Glide.with(context).load(item.image).into(findViewById<ImageView>(R.id.shortItemImage))
            Glide.with(context).load(item.service?.image)
                .into(findViewById<ImageView>(R.id.shortItemServiceIcon))
            findViewById<TextView>(R.id.shortItemTitle).text = item.name
            // Builds text such as "2019, Drama" from the year and the category name.
            findViewById<TextView>(R.id.shortItemGenre).text =
                "${item.year}, ${item.category?.name.toString()}"

            // Nullable lookup: if the inflated row has no removeButton, no remove callback is
            // wired.
            val removeButton: ImageView? = findViewById(R.id.removeButton)
            removeButton?.setOnClickListener {
                // The row's position now: rows below an earlier removal have moved up since binding.
                removeListener?.invoke(RemoveFilm(holder.adapterPosition, item))
            }

            setOnClickListener {
                listener?.invoke(item)
            }
        }
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view)

    class RemoveFilm(val position: Int, val movie: Movie)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_favourite, parent, false)
        return MyHolder(view)
    }

    /**
     * The position must be a current index. Only that row is animated out, and the rows below move
     * up.
     */
    fun removeFilm(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Puts lastRemovedFilm back at removedFilmPosition, and does nothing while it is null.
     */
    fun addLastRemoved() {
        if (lastRemovedFilm != null) {
            data.add(removedFilmPosition, lastRemovedFilm!!)
        }
    }

    /**
     * Appends to any existing rows rather than replacing them, then redraws every row.
     */
    fun addData(movies: ArrayList<Movie>) {
        data.addAll(movies)
        notifyDataSetChanged()
    }
}
