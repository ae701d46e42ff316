/*
 * Pairs movie details with the progress save period, read from the progress_save_period JSON key.
 */
package sapphire.player.model.movie

import com.google.gson.annotations.SerializedName

data class MovieDetailsResponse(
    val movie_detail: MovieDetails?,
    @SerializedName("progress_save_period")
    val progressSavePeriod: Int
)
