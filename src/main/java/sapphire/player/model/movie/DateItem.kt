package sapphire.player.model.movie

/**
 * Only selected has a default; timestampDate must be passed, even as null, and istoday is a
 * String.
 */
class DateItem (
        var date:String,
        var weekDay:String,
        var istoday:String,
        var selected: Boolean = false,
        var timestampDate: Long?
        ) {

}
