/*
 * Declares the callback a program list uses to report a tapped program and its description.
 */
package sapphire.player.player

import sapphire.player.model.retrofit.iptv.Program

interface OnProgramItemClick {

    fun onClickOnProgram(pos: Int = -1, item: Program? = null, desc: String = "")

}
