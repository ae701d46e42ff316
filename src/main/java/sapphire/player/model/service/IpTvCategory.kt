package sapphire.player.model.service

/**
 * isSelected is kept on the client only, for the category tabs.
 */
class IpTvCategory(
    var id: String?,
    var name: String?,
    var isSelected: Boolean = false,
)
