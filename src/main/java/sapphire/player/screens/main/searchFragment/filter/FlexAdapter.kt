/*
 * Renders a list of FilterParam options as chips and changes their checked flag when a chip is
 * tapped. A flag of 1 means selected, and any other value means unselected. The type string picks
 * the rule: "checkbox" flips one chip on its own, while "radio" clears all options and marks the
 * tapped one. The list belongs to the caller, so the flags change on the caller's own objects.
 * Each bind redraws colours and icon from the current flag.
 */
package sapphire.player.screens.main.searchFragment.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_chip.view.*

import sapphire.player.R
import sapphire.player.model.search.FilterParam

class FlexAdapter(val data: ArrayList<FilterParam?>, val type: String) : RecyclerView.Adapter<FlexAdapter.MyHolder>() {

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chip, parent, false)
        return MyHolder(view)
    }

    fun changeSelection(position: Int) {
        when (type) {
            "checkbox" -> {
                // Any value other than 1, including null, counts as off, so the first tap on such
                // a chip sets 1.
                if (data[position]?.checked != 1) {
                    data[position]?.checked = 1
                } else {
                    data[position]?.checked = 0
                }
                notifyItemChanged(position)
            }
            "radio" -> {
                data.forEach { it?.checked = 0 }
                data[position]?.checked = 1
                // Other rows may have been unchecked too, so the whole list is refreshed rather
                // than one row.
                notifyDataSetChanged()

            }
        }
    }

    fun selectAll() {
        data.forEach { it?.checked = 1 }
        notifyDataSetChanged()
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {

        var item: FilterParam? = null

        fun bind(position: Int) {
            item = data[position]
            itemView.apply {
                chipTitle.text = item?.name
                // Chips without an icon hide the image, which a recycled holder may still show
                // from an earlier bind.
                item?.icon?.let {
                    chipImage.visibility = View.VISIBLE
                    Glide
                            .with(context)
                            .load(item?.icon)
                            .into(chipImage)
                } ?: run { chipImage.visibility = View.GONE }

                if (item?.checked != 1) {
                    cardBack.setCardBackgroundColor(ContextCompat.getColor(context, R.color.blight_grey))
                    chipTitle.setTextColor(ContextCompat.getColor(context, R.color.grey1))
                    chipCheckImage.setImageResource(R.drawable.ic_add_chip)
                } else {
                    cardBack.setCardBackgroundColor(ContextCompat.getColor(context, R.color.blight_green))
                    chipTitle.setTextColor(ContextCompat.getColor(context, R.color.bligh_black))
                    chipCheckImage.setImageResource(R.drawable.ic_chip_added)
                }
                // Null entries are drawn unselected and get no tap handler from this bind.
                if (item != null) {
                    // adapterPosition is read when the tap happens rather than taken from bind, so
                    // the tap follows the holder's current position.
                    setOnClickListener {  changeSelection(adapterPosition) }
                }
            }
        }
    }
}
