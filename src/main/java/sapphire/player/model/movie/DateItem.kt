package sapphire.player.model.movie

/**
 * Only selected has a default; timestampDate must be passed, even as null. dayLabel is the text
 * shown for the day: today, yesterday or its weekday.
 */
class DateItem (
        var date:String,
        var weekDay:String,
        var dayLabel:String,
        var selected: Boolean = false,
        var timestampDate: Long?
        ) {

}
