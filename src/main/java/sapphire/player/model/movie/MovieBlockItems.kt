package sapphire.player.model.movie

/**
 * Block elements of mixed types (Movie, Watchroom, MoviesCollection), filled by the deserializer
 * registered in NetWorkModule.provideRetrofit.
 */
class MovieBlockItems : ArrayList<Any>()
