/*
 * Holds one movie's full details, nullable for most scalar fields, plus lists of countries,
 * languages, people, trailers, other services and similar movies; the two computed flags classify
 * the title by its movie_type string.
 */
package sapphire.player.model.movie

import sapphire.player.model.category.Category
import sapphire.player.model.service.Service

data class MovieDetails(
    val id: Long?,
    val image: String?,
    val name: String?,
    val url_key: String?,
    val age_limit: Int?,
    val year: Int?,
    val is_free: Int?,
    val is_new: Int?,
    val is_favorite: Int?,
    val description: String?,
    val service: Service?,
    val category: Category?,
    val movie_type: String?,
    var serial_data: List<Season>? = emptyList(),
    val watch: Watch?,
    val kinopoisk_rate: Float?,
    val imdb_rate: Float?,
    val source_name: String?,
    val countries: ArrayList<Country>,
    val audio_langs: ArrayList<AudioLangs>,
    val subtitre_langs: ArrayList<SubtitreLangs>,
    val persons: ArrayList<PersonData>,
    val trailers: ArrayList<MovieTrailer>,
    val comments: MovieComment?,
    val on_other_services: ArrayList<Service>,
    val similar_movies: ArrayList<Movie>
) {
    /**
     * Exact, case-sensitive match: "Serial" or a null movie_type both give false.
     */
    val isSerial: Boolean get() {
        return movie_type == "serial"
    }

    /**
     * Like isSerial, a null or differently spelled type gives false, so a title can be neither
     * kind.
     */
    val isOnlineTV: Boolean get() {
        return movie_type == "tvonline"
    }
}
