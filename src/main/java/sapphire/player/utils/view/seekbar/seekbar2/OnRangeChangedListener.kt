/*
 * RangeSeekBar reports value changes, flagged by whether a touch caused them, plus each thumb
 * drag's start and end.
 */
package sapphire.player.utils.view.seekbar.seekbar2

interface OnRangeChangedListener {
    fun onRangeChanged(view: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean)

    fun onStartTrackingTouch(view: RangeSeekBar, isLeft: Boolean)

    fun onStopTrackingTouch(view: RangeSeekBar, isLeft: Boolean)
}
