package sapphire.player.model.main

/**
 * A user as the watch-room and user-search responses send it.
 */
data class User(
    var id: Long?,
    var name: String?,
    var image: String?
)
