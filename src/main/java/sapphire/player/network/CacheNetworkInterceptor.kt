/*
 * Rewrites the Cache-Control header of each response by network state: online, responses are
 * marked cacheable for a fixed time; offline, only cached copies up to a week old are allowed; the
 * request goes through unchanged.
 */
package sapphire.player.network

import android.content.Context
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import sapphire.player.extensions.hasNetwork
import sapphire.player.generals.C

class CacheNetworkInterceptor(
	private val context: Context
) : Interceptor {
	@Throws(IOException::class)
	override fun intercept(chain: Interceptor.Chain): Response {
		val originalResponse = chain.proceed(chain.request())
		// Anything other than true takes the offline branch.
		return if (context.hasNetwork() == true) {
			val maxAge = C.RESPONSE_CACHE_TIME_IN_SECONDS
			originalResponse.newBuilder()
				.header("Cache-Control", "public, max-age=$maxAge")
				.build()
		} else {
			// 60 * 60 * 24 * 7 = 604800 seconds, one week.
			val maxStale = 60 * 60 * 24 * 7
			originalResponse.newBuilder()
				.header("Cache-Control", "public, only-if-cached, max-stale=$maxStale")
				.build()
		}
	}
}
