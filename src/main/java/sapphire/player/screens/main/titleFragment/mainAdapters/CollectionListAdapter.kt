/*
 * Lists movie collections as tiles with an image and a title, and reports a tapped collection to
 * the single lambda set through setOnCollectionClick. A holder binds by position and reads data at
 * bind time. The compact flag only affects tile width, once, when a holder is created.
 */
package sapphire.player.screens.main.titleFragment.mainAdapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_collection.view.*

import sapphire.player.R
import sapphire.player.extensions.enlargeOnFocus
import sapphire.player.model.movie.MoviesCollection

class CollectionListAdapter(
    var data: List<MoviesCollection>,
    private val compact: Boolean = false
) : RecyclerView.Adapter<CollectionListAdapter.CollectionHolder>() {
    /**
     * This is lateinit, so setOnCollectionClick has to run before the first tile click. Otherwise
     * reading it throws UninitializedPropertyAccessException. Binding alone never reads it.
     */
    private lateinit var listenerCollection: ((MoviesCollection) -> Unit)

    fun setOnCollectionClick(l: (MoviesCollection) -> Unit) {
        listenerCollection = l
    }

    /**
     * data can be replaced from outside; rows only update after the adapter is notified.
     */
    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: CollectionHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_collection, parent, false)
        view.enlargeOnFocus()
        return CollectionHolder(view)
    }

    inner class CollectionHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: MoviesCollection? = null

        init {
            // Compact mode stretches the item to the full width of the list
            if (compact) {
                // This runs on the freshly inflated params, so it applies to each holder this
                // adapter creates rather than on each bind.
                itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }

        }

        fun bind(position: Int) {
            // The click handler below captures this position's collection.
            val collection = data[position]
            itemView.apply {
                // The context comes from the item view, because this adapter keeps none of its
                // own.
                Glide.with(context).load(collection.image).into(collectionItemImage)
                collectionItemTitle.text = collection.name
                // Each bind replaces the earlier handler, so a recycled tile reports the
                // collection it now shows.
                setOnClickListener {
                    listenerCollection(collection)
                }

            }
        }
    }
}
