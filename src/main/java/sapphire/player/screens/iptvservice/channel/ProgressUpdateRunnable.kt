/*
 * Moves the program progress bar forward one step on each run, updates the elapsed and remaining
 * labels, and records the position on the archive program. When the bar is full it stops the timer
 * and moves on to the next archive or live program.
 */
package sapphire.player.screens.iptvservice.channel

import android.widget.SeekBar
import android.widget.TextView
import sapphire.player.R

internal class ProgressUpdateRunnable(private val task: ProgressUpdateTask) : Runnable {
    override fun run() {
        task.activity.findViewById<SeekBar>(R.id.program_progress).progress += 1
        task.activity.findViewById<TextView>(R.id.program_begin).text = task.activity.getTime(task.activity.findViewById<SeekBar>(R.id.program_progress).progress)
        // Remaining time is capped at 24*60*60-1 so the label stays under a full day. For example,
        // max 3600 and progress 600 give 3000.
        val duration = task.activity.getTime(Math.min(((task.activity.findViewById<SeekBar>(R.id.program_progress).max - task.activity.findViewById<SeekBar>(R.id.program_progress).progress)), 24 * 60 * 60 - 1))
        task.activity.findViewById<TextView>(R.id.program_end).text = String.format("-%s", duration)
        task.activity.archiveProgram?.isNowPlayingTime = task.activity.findViewById<SeekBar>(R.id.program_progress).progress
        // With max 3600, the run that lifts progress from 3599 to 3600 shows -getTime(0), then
        // cancels and purges programTimeProgress so no more ticks run before the program changes.
        if (task.activity.findViewById<SeekBar>(R.id.program_progress).progress >= task.activity.findViewById<SeekBar>(R.id.program_progress).max) {
            task.activity.programTimeProgress?.cancel()
            task.activity.programTimeProgress?.purge()
            if (!task.activity.streaming) task.activity.changeArchiveProgram() else task.activity.changeLiveProgram()
        }
    }

}
