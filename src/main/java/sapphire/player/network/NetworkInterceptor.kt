/*
 * Adds the same base headers to every outgoing request before passing it down the chain: two
 * content headers, the device type and the language from prefs, and an Auth header holding the
 * stored token when one exists.
 */
package sapphire.player.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import sapphire.player.generals.C
import sapphire.player.generals.prefs

class NetworkInterceptor : Interceptor {
	@Throws(IOException::class)
	override fun intercept(chain: Interceptor.Chain): Response {
		val originalRequest = chain.request()
		// Without a token, the request gets the same headers except Auth.
		return if (prefs.token != null) {
			val request = originalRequest.newBuilder()
				.addHeader("Content-Type", "text/json")
				.addHeader("Content-kitchens", "application/json")
				.addHeader("device", C.DEVICE_TYPE)
				.addHeader("lang", prefs.lang)
				.addHeader("Auth", prefs.token!!)
				.build()
			chain.proceed(request)
		} else {
			val request = originalRequest.newBuilder()
				.addHeader("Content-Type", "text/json")
				.addHeader("Content-kitchens", "application/json")
				.addHeader("device", C.DEVICE_TYPE)
				.addHeader("lang", prefs.lang)
				.build()
			chain.proceed(request)
		}
	}
}
