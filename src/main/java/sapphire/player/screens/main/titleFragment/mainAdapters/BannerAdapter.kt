/*
 * Shows banner rows in a RecyclerView: each row gets a background image through Glide and then,
 * depending on the banner's type, either movie details or a link title. Clicks are passed on as a
 * movie id or a link string to lambdas set through the two setters. The click handlers read those
 * lambdas only when a click happens, so the setters work whether they are called before or after
 * binding.
 */
package sapphire.player.screens.main.titleFragment.mainAdapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_title_banner.view.*

import sapphire.player.R
import sapphire.player.extensions.enlargeOnFocus
import sapphire.player.model.movie.Banner

class BannerAdapter(
    val context: Context,
    var data: ArrayList<Banner>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both stay null until their setter runs; until then a click does nothing, because the
     * handlers call them with ?.invoke.
     */
    private var linkClickListener: ((String) -> Unit)? = null
    private var movieClickListener: ((Long) -> Unit)? = null

    fun setOnMovieClickListener(listener: (Long) -> Unit) {
        movieClickListener = listener
    }

    fun setOnLinkClickListener(listener: (String) -> Unit) {
        linkClickListener = listener
    }

    /**
     * data is a public var and nothing here calls notify, so a change to the list only shows once
     * the adapter is notified.
     */
    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        Glide.with(context)
            .load(item.image)
            .into(holder.itemView.backgroundImage)

        // A recycled row is cleared first, so nothing of the banner it showed before is left.
        holder.itemView.title.text = null
        holder.itemView.age.isGone = true
        holder.itemView.genre.text = null
        holder.itemView.setOnClickListener(null)

        // A null type, or any type other than "movie" and "link", leaves the cleared row showing
        // only the background image, with no click action.
        item.type?.let {
            when (it) {
                "movie" -> {
                    // A "movie" banner with no movie shows no text, age or click handler.
                    if (item.movie != null) {
                        // For example, an age_limit of 16 shows "16+". The genre line joins the
                        // year and the category name with a comma.
                        holder.itemView.age.text = "${item.movie?.age_limit}+"
                        holder.itemView.age.isVisible = true
                        holder.itemView.genre.text = "${item.movie?.year}, ${item.movie?.category?.name}"
                        holder.itemView.title.text = item.movie!!.name
                        holder.itemView.setOnClickListener(null)
                        holder.itemView.setOnClickListener {
                            // The id is read when the click happens; a movie without an id gives
                            // no callback.
                            item.movie?.id?.let { id ->
                                movieClickListener?.invoke(id)
                            }
                        }
                    }
                }
                "link" -> {
                    // The genre text stays empty from the reset above, and the banner's own name
                    // is used as the title.
                    holder.itemView.age.isGone = true
                    holder.itemView.title.text = item.name
                    holder.itemView.setOnClickListener(null)
                    holder.itemView.setOnClickListener {
                        // A link banner with a null link ignores the click.
                        item.link?.let { link ->
                            linkClickListener?.invoke(link)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_title_banner, parent, false)
        // This runs once for each inflated view, not on each bind.
        view.enlargeOnFocus()
        return MyHolder(view)
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view)
}
