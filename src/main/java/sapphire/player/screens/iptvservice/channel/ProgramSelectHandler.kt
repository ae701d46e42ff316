/*
 * Reacts to picking an archive program. It plays the program if it has already begun and otherwise
 * reloads the activity's current channel data.
 */
package sapphire.player.screens.iptvservice.channel

import sapphire.player.model.retrofit.iptv.ProgramInfo
import sapphire.player.screens.iptvservice.channel.archives.ProgramsAdapter

internal class ProgramSelectHandler(val adapter: ProgramsAdapter,
                                    val activity: IpTvPlayerActivity) : (ProgramInfo) -> Unit {
    override fun invoke(info: ProgramInfo) {
        // begin_time is compared in epoch seconds, so a program starting at 1000 becomes playable
        // once currentTimeMillis reaches 1000000. A null begin_time throws here.
        if (info.program.begin_time!! <= System.currentTimeMillis() / 1000) {
            activity.onProgramSelected(info.pos, info.program, info.desc ?: "")
            adapter.changeSelectedProgram(info.program)
         }
        else {
            activity.viewLoaded(activity.chData)
        }
    }
}
