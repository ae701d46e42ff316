/*
 * Lists movies found by a search, one item_movie_search row each, showing poster, service icon,
 * title and a year/genre line, with images loaded through Glide. initData replaces the list for a
 * new search, and addData appends further results. Both redraw every row. Taps on a row go to the
 * single callback set through setOnClickListener.
 */
package sapphire.player.screens.main.searchFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import sapphire.player.R
import sapphire.player.extensions.nvl
import sapphire.player.model.movie.Movie

class SearchResultAdapter : RecyclerView.Adapter<SearchResultAdapter.MyHolder>() {

    /**
     * Stays null until setOnClickListener is called; taps before then are ignored.
     */
    private var listener: ((Movie) -> Unit)? = null

    fun setOnClickListener(l: (Movie) -> Unit) {
        this.listener = l
    }

    var data: ArrayList<Movie> = ArrayList()

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_movie_search,
                parent,
                false
            )
        )
    }

    /**
     * Adds the movies to the end of the current list for loading further result pages, then
     * rebinds all rows.
     */
    fun addData(movies : ArrayList<Movie>?){
        data.addAll(movies!!)
        notifyDataSetChanged()
    }

    /**
     * Keeps the passed list object itself rather than a copy, so later addData calls add to that
     * same list.
     */
    fun initData(movies : ArrayList<Movie>){
        data = movies
        notifyDataSetChanged()
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {

        var item: Movie? = null

        fun bind(position: Int) {
            item = data[position]
            with(itemView) {
                item?.let {
                    Glide.with(context).load(it.image)
                        .into(findViewById<ImageView>(R.id.shortItemImage))
                    Glide.with(context).load(it.service?.image)
                        .into(findViewById<ImageView>(R.id.shortItemServiceIcon))

                    findViewById<TextView>(R.id.shortItemTitle).text = it.name

                    val year = it.year.nvl()
                    val genre = it.category?.name.nvl()

                    // With a year of "2010" and a genre of "Drama" the line reads "2010, Drama".
                    // With an empty year, only the genre is shown.
                    if (year.isNotEmpty()) {
                        findViewById<TextView>(R.id.shortItemGenre).text =
                            String.format("%s, %s", year, genre)
                    } else {
                        findViewById<TextView>(R.id.shortItemGenre).text = genre
                    }
                }
                // The listener is set on the whole row view and passes the movie captured in this
                // bind.
                item?.let { movie ->
                    setOnClickListener {
                        listener?.invoke(movie)
                    }
                }
            }

        }
    }
}
