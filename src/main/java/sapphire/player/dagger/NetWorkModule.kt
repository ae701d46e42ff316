/*
 * Dagger module that assembles the HTTP stack. It provides a 10 MiB disk cache in the app cache
 * directory and an OkHttpClient with cache, auth/network and logging interceptors. On top of that
 * client it builds a Retrofit instance with Gson and RxJava2 adapters, and from it the
 * NetworkService. The Retrofit Gson carries a custom deserializer that turns a heterogeneous JSON
 * array into MovieBlockItems. The choice of item type depends on which key each element holds.
 * Cache, client and Retrofit are singletons, so every NetworkService shares one connection pool
 * and cache.
 */
package sapphire.player.dagger

import android.app.Application
import android.content.Context

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer

import dagger.Module
import dagger.Provides

import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import sapphire.player.BuildConfig
import sapphire.player.model.movie.Movie
import sapphire.player.model.movie.MovieBlockItems
import sapphire.player.model.movie.MoviesCollection
import sapphire.player.model.watchroom.Watchroom
import sapphire.player.network.CacheNetworkInterceptor
import sapphire.player.network.NetworkInterceptor
import sapphire.player.network.services.NetworkService

@Module
class NetWorkModule {
    /**
     * This method is unscoped, so each injection calls create again and gets a new service proxy
     * over the single Retrofit.
     */
    @Provides
    fun provideNetwork(retrofit: Retrofit): NetworkService {
        return retrofit.create(NetworkService::class.java)
    }

    @Provides
    @Singleton
    internal fun provideOkHttpCache(app: Application): Cache {
        // Worked size: 10 * 1024 * 1024 = 10,485,760 bytes. It is widened to Long for the Cache
        // constructor.
        val CACHE_SIZE = (10 * 1024 * 1024).toLong()
        return Cache(app.cacheDir, CACHE_SIZE)
    }
    @Provides
    @Singleton
     internal fun provideGson(): Gson {
        val gsonBuilder = GsonBuilder()
        // Maps camelCase fields to underscored JSON keys, for example roomLink to room_link.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        return gsonBuilder.create()
    }

    @Provides
    @Singleton
    internal fun provideOkHttpClient(cache: Cache, context: Context): OkHttpClient {
        return OkHttpClient.Builder()
                .cache(cache)
                .addNetworkInterceptor(CacheNetworkInterceptor(context))
                .addInterceptor(NetworkInterceptor())
                .apply {
                    val logging = HttpLoggingInterceptor()
                    // Release builds still add the interceptor but log nothing. Debug builds log
                    // full headers and bodies.
                    logging.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                    addInterceptor(logging)
                }
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build()
    }

    @Provides
    @Singleton
    internal fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit {
        /**
         * Picks the item type of each block element from the keys it contains
         */
        val gson = GsonBuilder()
                .registerTypeAdapter(
                        MovieBlockItems::class.java,
                        JsonDeserializer<MovieBlockItems> { json, _, context ->
                            val returnList = MovieBlockItems()
                            // A null element or context yields an empty list. A non-array element
                            // makes asJsonArray throw IllegalStateException.
                            val jArray = json?.asJsonArray
                            if (context != null && jArray != null) {
                                jArray.forEach {
                                    val obj = it.asJsonObject
                                    // Branch order matters. An element holding both room_link and
                                    // url_key becomes a Watchroom, because room_link is checked
                                    // first.
                                    when {
                                        obj.has("room_link") -> {
                                            returnList.add(context.deserialize(obj, Watchroom::class.java))
                                        }
                                        obj.has("url_key") -> {
                                            returnList.add(context.deserialize(obj, Movie::class.java))
                                        }
                                        // Here the movie sits nested under "movie" and is
                                        // unwrapped before deserializing.
                                        obj.has("movie") -> {
                                            returnList.add(context.deserialize(
                                                    obj.getAsJsonObject("movie"),
                                                    Movie::class.java
                                                               )
                                            )
                                        }
                                        else -> {
                                            // Any element that matches none of the keys is read as
                                            // a collection from its nested "collection" object.
                                            returnList.add(
                                                    context.deserialize(
                                                    obj.getAsJsonObject("collection"),
                                                    MoviesCollection::class.java
                                                           )
                                            )
                                        }
                                    }
                                }
                            }
                            returnList
                        }

                                             )
                .create()
        // Response bodies are converted with the locally built gson, which registers only the
        // block adapter and sets no field naming policy.
        val builder = Retrofit.Builder()
                .addConverterFactory(
                        GsonConverterFactory.create(gson)
                                    )
                .addCallAdapterFactory(
                        RxJava2CallAdapterFactory.create()
                                      )
                .baseUrl(System.getProperty("sapphire.api.url", "http://media.example/api/"))
                .client(okHttpClient)
        return builder.build()
    }
}
