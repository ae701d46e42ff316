/*
 * Holds shared constants: language codes, the API host with its base URL, the device type and
 * timing values. It also holds string keys named after movie data and generic DATA slots.
 */
package sapphire.player.generals

object C {
    const val LANG_UZ = "uz"
    const val LANG_UZC = "uzc"
    const val LANG_RU = "ru"
    const val HOST = "media.example"
    /**
     * The concatenation is a compile-time constant, so changing HOST changes BASE_URL too.
     */
    const val BASE_URL: String = "https://" + HOST + "/api/"
    const val DEVICE_TYPE: String = "android"
    const val RESPONSE_CACHE_TIME_IN_SECONDS = 120
    const val MAKE_UPD = 45

    const val MOVIE_ID = "movie_id"
    const val TYPE = "movie_type"
    const val MOVIE_LINK = "movie_link"
    const val SERIAL_DATA = "serial_data"

    const val appUrl = "http://play.google.com/store/apps/details?id=uz.sapphire.playerlive"

    const val MOVIE_NAME = "movie_name"
    const val MOVIE_PROGRESS = "movie_progress"

    const val DATA = "DATA"
    const val DATA2 = "DATA2"
    const val DATA3 = "DATA3"
}
