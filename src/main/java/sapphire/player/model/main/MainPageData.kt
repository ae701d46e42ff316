/*
 * Groups the banners, services and movie blocks of one page; each list is a nullable ArrayList, so
 * callers check for null first.
 */
package sapphire.player.model.main

import java.util.ArrayList

import sapphire.player.model.movie.Banner
import sapphire.player.model.movie.MovieBlock
import sapphire.player.model.service.Service

data class MainPageData(var banners:ArrayList<Banner>?,var services:ArrayList<Service>?,var movie_blocks:ArrayList<MovieBlock>?) {
}
