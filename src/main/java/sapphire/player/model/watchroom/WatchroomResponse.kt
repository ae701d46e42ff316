package sapphire.player.model.watchroom

/**
 * Wrapper that holds at most one watch room and is null by default.
 */
data class WatchroomResponse(var watchroom: Watchroom? = null)
