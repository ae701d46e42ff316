/*
 * Lists the programs of a channel archive in a RecyclerView, one row per Program, showing its
 * start time and name along with the playing and live markers, which are stored as flags on the
 * Program objects themselves. The screen fills the list through setPrograms or addPrograms and
 * moves the markers with changeSelectedProgram, setCurrentLiveProgram or selectSeeProgram. Each of
 * these notifies RecyclerView so that MyHolder.bind redraws rows from the flags. Row clicks reach
 * the setOnItemClick callback as a ProgramInfo. begin_time is treated as epoch seconds and is
 * multiplied by 1000 wherever it meets Date or the system clock.
 */
package sapphire.player.screens.iptvservice.channel.archives

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import sapphire.player.R
import sapphire.player.extensions.gone
import sapphire.player.extensions.show
import sapphire.player.model.retrofit.iptv.Program
import sapphire.player.model.retrofit.iptv.ProgramInfo

class ProgramsAdapter : RecyclerView.Adapter<ProgramsAdapter.MyHolder>() {
    /**
     * Stays null until setOnItemClick is called, so clicks before then do nothing.
     */
    private var listener: ((item: ProgramInfo) -> Unit)? = null
    fun setOnItemClick(l: (item: ProgramInfo) -> Unit) {
        listener = l
    }
    var data = ArrayList<Program>()
    /**
     * Fixed 24-hour hours:minutes pattern that uses the device locale as it was when the adapter
     * was built.
     */
    private var timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_screen_archive, parent, false)
        )
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later addPrograms calls and flag
     * changes act on that same list.
     */
    fun setPrograms(items:ArrayList<Program>){
        data = items
        this.notifyDataSetChanged()
    }

    fun addPrograms(items:ArrayList<Program>){
        // The old size is the index of the first appended row; for example, 10 existing rows plus
        // 5 new ones notify positions 10 to 14 only.
        val countLastProgram = data.size
        data.addAll(items)
        this.notifyItemRangeInserted(countLastProgram, items.size)
    }

    fun changeSelectedProgram(program: Program) {
        // Matches by begin_time rather than identity, so every row sharing that start time is
        // marked. Only rows whose flag actually changes are notified, and isLiveNow is left alone.
        data.forEachIndexed { index, it ->
            if (it.begin_time == program.begin_time) {
                it.playingNow = true
                this.notifyItemChanged(index)
            } else if (it.playingNow) {
                it.playingNow = false
                this.notifyItemChanged(index)
            }
        }
    }

    /**
     * The given program's row becomes the one live and playing; every other row loses both flags.
     */
    fun setCurrentLiveProgram(program: Program) {
        data.forEachIndexed { index, it ->
            if (it.begin_time == program.begin_time) {
                it.playingNow = true
                it.isLiveNow = true
                this.notifyItemChanged(index)
            } else if (it.playingNow || it.isLiveNow) {
                it.playingNow = false
                it.isLiveNow = false
                this.notifyItemChanged(index)
            }
        }
    }

    fun clearData(){
        data.clear()
        this.notifyDataSetChanged()
    }

    fun getProgram(pos: Int): Program {
        return data[pos]
    }

    /**
     * Counts rows up to and including the first playing one, then adds one more, so a playing row
     * at index 2 gives 4. With no playing row the result is the list size.
     */
    fun getActiveProgressCount(): Int? {
        var i = 0
        for (it in data) {
            i++
            if (it.playingNow) {
                i++
                break
            }
        }
        return i
    }


    /**
     * Selects by position rather than by begin_time, and every row's flag is rewritten, so the
     * whole list is redrawn.
     */
    fun selectSeeProgram(position: Int){
        data.forEachIndexed { index, r ->
            r.playingNow = position == index
        }

        this.notifyDataSetChanged()
    }

    fun getLiveProgramPosition(): Int {
        // Returns 0 when the first row is live, and also when no row is live or the list is empty.
        return data.withIndex().find {
            it.value.isLiveNow == true
        }?.index ?: 0
    }

    inner class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item: Program? = null
        fun bind(position: Int) {
            // Reads from the adapter's current data, so the position must be valid for the list
            // last notified.
            this.item = data[position]
            item?.begin_time?.let {
                // A live row swaps the indicator frame for the live icon.
                if (item?.isLiveNow == true) {
                    itemView.findViewById<FrameLayout>(R.id.indicatorFrame).gone()
                    itemView.findViewById<ImageView>(R.id.isLive).show()
                } else {
                    itemView.findViewById<FrameLayout>(R.id.indicatorFrame).show()
                    itemView.findViewById<ImageView>(R.id.isLive).gone()
                }

                // The play indicator appears only for programs whose start time has already
                // passed.
                if (it * 1000 < System.currentTimeMillis()) {
                    itemView.findViewById<View>(R.id.playIndicator).show()
                } else {
                    itemView.findViewById<View>(R.id.playIndicator).gone()
                }
            }
            if (item?.playingNow == true) {
                itemView.findViewById<LinearLayout>(R.id.playingView)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.color_dusk
                        )
                    )
            } else {
                itemView.findViewById<LinearLayout>(R.id.playingView)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorTransparent
                        )
                    )
            }
            itemView.findViewById<TextView>(R.id.name).text = item?.program_name
            item?.begin_time?.let {
                itemView.findViewById<TextView>(R.id.timeValue).text = timeFormatter.format(Date(it * 1000))
            }
            item?.let { program ->
                itemView.setOnClickListener {
                    // adapterPosition is read when the click happens, so it gives the row's
                    // position at that moment rather than at bind time.
                    listener?.invoke(ProgramInfo(adapterPosition, program, program.program_name))
                }
            }
        }
    }
}
