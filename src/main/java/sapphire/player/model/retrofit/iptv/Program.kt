/*
 * Schedule entry for one program, with begin and end times and stream URLs, plus local flags and a
 * progress value.
 */
package sapphire.player.model.retrofit.iptv

data class Program(
    var pid: Long?,
    var cid: Long?,
    var program_begin_time: Long?,
    var program_end_time: Long?,
    var datetime_begin: Long?,
    var datetime_end: Long?,
    var program_name: String?,
    var url: String?,
    var url_android: String?,
    var begin_time: Long?,
    var end_time: Long?,
    var playingNow: Boolean = false,
    var isLiveNow: Boolean = false,
    var isNowPlayingTime: Int = 0,
    var progress: Int = 0
) {
    /**
     * Fixed at 1 and declared in the body, so it is left out of data-class equals, hashCode,
     * toString and copy.
     */
    val has_record: Int = 1

    /**
     * No-argument constructor that leaves every nullable field null and the flags and counters at
     * their defaults.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null, null)
}
