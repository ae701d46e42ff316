/*
 * A RecyclerView adapter that shows a fixed list of movies as short cards with a poster, an
 * optional service icon, a title and a year-category line. Every inflated card enlarges on focus.
 * onBindViewHolder fills a card's views from the movie at its position, and a tap reports that
 * movie to the callback given to setOnMovieClick.
 */
package sapphire.player.screens.main.titleFragment.mainAdapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import sapphire.player.R
import sapphire.player.extensions.enlargeOnFocus
import sapphire.player.model.movie.Movie

class MoviesListAdapter(private val data: List<Movie>) : RecyclerView.Adapter<MoviesListAdapter.MovieHolder>() {
    /**
     * setOnMovieClick must run before any card is tapped; otherwise the click throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listenerMovie: (Movie) -> Unit
    fun setOnMovieClick(l: (Movie) -> Unit) {
        listenerMovie = l
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: MovieHolder, position: Int) {
        val item = data[position]

        with(holder.itemView) {
            Glide.with(context)
                    .load(item.image)
                    .into(findViewById<ImageView>(R.id.shortItemImage))
            val service = item.service
            // The service icon loads only when both the service and its image are present; else
            // the icon a recycled row showed is cleared.
            if (service != null && service.image != null) {
                Glide.with(context).load(service.image).into(findViewById<ImageView>(R.id.shortItemServiceIcon))
            } else {
                Glide.with(context).clear(findViewById<ImageView>(R.id.shortItemServiceIcon))
            }
            val title: TextView = findViewById(R.id.shortItemTitle)
            title.text = item.name
            val genre: TextView = findViewById(R.id.shortItemGenre)
            // Every movie must have a category, because the !! throws NullPointerException during
            // binding if it is absent.
            genre.text = "${item.year}, ${item.category!!.name}"
        }
        // The listener is reset on each bind so a recycled card reports the movie now at its
        // position.
        holder.itemView.setOnClickListener {
            listenerMovie.invoke(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieHolder {
        // The card is inflated against parent for its layout params but not attached, since
        // RecyclerView attaches it itself.
        return MovieHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_shortitem, parent, false).apply { enlargeOnFocus() })
    }

    inner class MovieHolder(view: View) : RecyclerView.ViewHolder(view)
}
