package sapphire.player.model.retrofit.service

/**
 * isSelected is kept on the client only, for the type tabs.
 */
class MovieType(
    var id: Long?,
    var name: String?,
    var isSelected: Boolean = false,
)
