/*
 * Shows an editable search filter. The filter arrives as JSON in the launching intent and is
 * parsed into a FilterObject. Each entry is drawn into mainList as a range slider or a chip list,
 * chosen by its type string. Slider callbacks and chip taps write the user's choices straight into
 * that shared object, so serialising it later picks them up with no separate collecting step.
 * Clearing resets those fields and rebuilds every view from the same object, and showing results
 * returns the object as JSON and closes the screen.
 */
package sapphire.player.screens.main.searchFragment.filter

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_filter.*

import sapphire.player.R
import sapphire.player.model.search.FilterItem
import sapphire.player.model.search.FilterObject
import sapphire.player.utils.view.seekbar.seekbar2.OnRangeChangedListener
import sapphire.player.utils.view.seekbar.seekbar2.RangeSeekBar

class FilterActivity : AppCompatActivity(){
    /**
     * Holds the parsed filter. It stays null when the intent has no "filter" extra; then nothing
     * is drawn and no "newFilter" extra is sent back.
     */
    var filter: FilterObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        initListeners()
        initFilter()
    }

    private fun initListeners(){
        cancel.setOnClickListener{
            super.onBackPressed()
        }
        // Reset every filter item to its default state and rebuild the views
        clear.setOnClickListener{
            filter?.let{ filterObject ->
                filterObject.filter!!.forEach {
                    it.type?.let { type ->
                        when (type) {
                            "checkbox" -> it.items?.forEach {option  -> option?.checked = 0 }
                            "slider" -> {
                                it.selected_from = it.min_val
                                it.selected_to = it.max_val
                            }
                            "radio" -> {
                                it.items?.forEach { option -> option?.checked = 0 }
                                // A radio group keeps one choice, so after every option is
                                // unchecked the first is marked again. An empty items list makes
                                // first() throw here.
                                it.items?.first()?.checked = 1
                            }
                        }
                    }
                }
                // The existing views still show the old values, so mainList is emptied and rebuilt
                // from the reset object.
                clearFilter(filterObject)
            }
        }
        showResultButton.setOnClickListener{ saveFilterAndExit() }

    }

    private fun saveFilterAndExit(){
        val returnIntent = Intent()
        if(filter != null){
            // Without a filter the caller still gets result code 33, but the intent carries no
            // "newFilter" extra.
            returnIntent.putExtra("newFilter", Gson().toJson(filter))
        }

        setResult(33, returnIntent)
        finish()
    }

    private fun clearFilter(fil: FilterObject) {
        mainList.removeAllViews()
        filter = fil
        setFilter()
    }

    private fun initFilter(){
        mainList.removeAllViews()
        // Parsing produces the object that every view built below shares and mutates.
        intent.getStringExtra("filter")?.let { filter = Gson().fromJson(it, FilterObject::class.java) }
        setFilter()
    }

    private fun setFilter(){
        filter?.let {
            it.filter?.forEach {
                it.type?.let { type ->
                    when (type) {
                        "slider" -> addSlideView(it)
                        "radio" -> addFlexView(it, "radio")
                        "checkbox" -> addFlexView(it, "checkbox")
                    }
                }
            }
        }
    }

    private fun addSlideView(item: FilterItem) {

        // The view is inflated with mainList as parent only for layout params. It is not attached
        // until addView at the end.
        val rangeView = layoutInflater.inflate(R.layout.view_filter_range, mainList, false)

        rangeView.findViewById<TextView>(R.id.title).text = item.name
        rangeView.findViewById<TextView>(R.id.maxValue).text = item.selected_to.toString()
        rangeView.findViewById<TextView>(R.id.minValue).text = item.selected_from.toString()

        // The bounds come from min_val and max_val, and the thumbs start at selected_from and
        // selected_to. A null in any of these throws.
        rangeView.findViewById<RangeSeekBar>(R.id.range).setRange(item.min_val!!.toFloat(), item.max_val!!.toFloat())
        item.step?.let { step ->
            rangeView.findViewById<RangeSeekBar>(R.id.range).setSteps(step)
        }
        rangeView.findViewById<RangeSeekBar>(R.id.range).setValue(item.selected_from!!.toFloat(), item.selected_to!!.toFloat())
        rangeView.findViewById<RangeSeekBar>(R.id.range).setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onStartTrackingTouch(seekBar: RangeSeekBar, isLeft: Boolean) {
            }
            @SuppressLint("SetTextI18n")
            override fun onRangeChanged(seekBar: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // Values are truncated to Int. For example, thumbs at 12.7 and 48.2 show and store
                // 12 and 48.
                rangeView.findViewById<TextView>(R.id.minValue).text = leftValue.toInt().toString()
                rangeView.findViewById<TextView>(R.id.maxValue).text = rightValue.toInt().toString()
                item.selected_from = leftValue.toInt()
                item.selected_to = rightValue.toInt()
            }
            override fun onStopTrackingTouch(seekBar: RangeSeekBar, isLeft: Boolean) {
            }
        })

        mainList.addView(rangeView)
    }

    private fun addFlexView(item: FilterItem, type: String) {
        val flexView = layoutInflater.inflate(R.layout.view_filter_flex, mainList, false)
        flexView.findViewById<TextView>(R.id.title).text = item.name
        // A null items list leaves only the titled block with an empty recycler.
        item.items?.let { items ->
            val adapter = FlexAdapter(items, type)
            flexView.findViewById<RecyclerView>(R.id.flexRecycler).adapter= adapter
            // Only checkbox groups get the "select all" link, since a radio group allows a single
            // choice.
            if(type=="checkbox"){
                flexView.findViewById<TextView>(R.id.selectAll).visibility = View.VISIBLE
                flexView.findViewById<TextView>(R.id.selectAll).setOnClickListener{ adapter.selectAll() }}
        }
        mainList.addView(flexView)
    }
}
