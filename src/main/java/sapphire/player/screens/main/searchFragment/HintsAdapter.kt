/*
 * Shows hint strings in a RecyclerView, one item_hint row per string. Taps on a row are reported
 * to the single callback set through setOnClickListener.
 */
package sapphire.player.screens.main.searchFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import sapphire.player.R

class HintsAdapter(var data: ArrayList<String>) : RecyclerView.Adapter<HintsAdapter.MyHolder>() {

    /**
     * Stays null until setOnClickListener is called, so taps before then do nothing; each new call
     * replaces the previous callback.
     */
    private var listener: ((String) -> Unit)? = null

    fun setOnClickListener(l: (String) -> Unit) {
        this.listener = l
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_hint, parent, false))
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {

        var item: String? = null

        /**
         * Reads the string at this position from the adapter's shared list, fills the title and
         * sets a click handler on the hintBack frame. The handler captures the hint from this
         * bind, so a recycled holder reports the string it currently shows.
         */
        fun bind(position: Int) {
            item = data[position]
            with(itemView) {
                item?.let {
                    findViewById<TextView>(R.id.title).text = it
                }
                item?.let { hint ->
                    findViewById<FrameLayout>(R.id.hintBack).setOnClickListener {
                        listener?.invoke(hint)
                    }
                }
            }

        }
    }
}
