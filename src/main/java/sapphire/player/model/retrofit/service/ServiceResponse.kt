/*
 * Gathers one service's data: the Service, a banner, the is_subscribed integer, button text, movie
 * types and blocks; every field is nullable.
 */
package sapphire.player.model.retrofit.service

import java.util.ArrayList

import sapphire.player.model.movie.Banner
import sapphire.player.model.movie.MovieBlock
import sapphire.player.model.service.Service

class ServiceResponse(
    var service: Service?,
    var banner: Banner?,
    var is_subscribed: Int?,
    var subscribe_btn_text: String?,
    var movie_types: ArrayList<MovieType>?,
    var movie_blicks: ArrayList<MovieBlock>?,
)
