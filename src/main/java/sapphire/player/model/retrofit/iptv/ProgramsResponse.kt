/*
 * A channel together with its list of archived programs.
 */
package sapphire.player.model.retrofit.iptv

import java.util.ArrayList

class ProgramsResponse(val channel: IpTvChannel?, val program_archive: ArrayList<Program>)
