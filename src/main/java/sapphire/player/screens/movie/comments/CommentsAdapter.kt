/*
 * Keeps a growing list of comments and binds each one to an item_review row with the user's image,
 * the user's name and the comment text.
 */
package sapphire.player.screens.movie.comments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_review.view.*
import sapphire.player.R
import sapphire.player.model.movie.Comment

class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.MyHolder>() {

    private var listener: ((item: Comment) -> Unit)? = null
    var data = arrayListOf<Comment>()

    fun setOnItemClick(l: (item: Comment) -> Unit) {
        listener = l
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_review, parent, false)
        return MyHolder(view)
    }

    /**
     * New items are appended, so pages follow one another; notifyDataSetChanged rebinds every row,
     * not only the added ones.
     */
    fun addData(items: ArrayList<Comment>) {
        this.data.addAll(items)
        notifyDataSetChanged()
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: Comment? = null

        fun bind(position: Int) {
            // MyHolder is inner, so it reads the adapter's data list directly, and item holds the
            // comment last bound to this row.
            item = data[position]
            item?.let {
                with(it) {
                    // The load is tied to itemView, so when a recycled row binds again, the new
                    // request replaces the old one in the same image view.
                    Glide.with(itemView).load(user.image).into(itemView.image)
                    itemView.commentName.text = user.name
                    itemView.reviewText.text = text
                }

            }
        }
    }
}
