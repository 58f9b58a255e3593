/*
 * Produces the OkHttpClient for the Retrofit module and reuses a caller-supplied builder when one
 * is given. When online, an interceptor adds the OS, device-type and keep-alive headers to every
 * request, and 30-second timeouts are set only on a fresh builder.
 */
package cyrivia.plugin.app.retrofit

import inswave.cyrivia.CyriViaSdk
import inswave.cyrivia.utils.CommonUtils
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class CustomHttpClient {
    fun getClient(userBuilder: OkHttpClient.Builder?): OkHttpClient {
        // A supplied builder keeps its own timeouts and settings, and the header interceptor is
        // appended after any it already has.
        val builder = userBuilder ?: OkHttpClient.Builder()
        // Headers are only added when not offline.
        if (!CyriViaSdk.isOfflineMode) {
            // isOfflineMode is checked once, when the client is built, so a client built while
            // offline never adds these headers later.
            builder.addInterceptor {
                it.proceed(
                    it.request().newBuilder()
                        .addHeader("cyrivia-os", "Android")
                        .addHeader("cyrivia-devicetype", CommonUtils.getDeviceType())
                        .addHeader("Connection", "keep-alive")
                        .build()
                )
            }
        }
        // Default timeouts only when the caller supplied no builder of its own
        if (userBuilder == null) {
            builder.apply {
                readTimeout(30, TimeUnit.SECONDS)
                connectTimeout(30, TimeUnit.SECONDS)
            }
        }
        return builder.build()
    }
}
