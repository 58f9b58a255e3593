/*
 * Builds the OkHttpClient for uploads from a caller-supplied builder or a fresh one, and adds a
 * header interceptor unless the SDK is in offline mode.
 */
package cyrivia.plugin.app.inswave.retrofit

import inswave.cyrivia.CyriViaSdk
import inswave.cyrivia.utils.CommonUtils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class CustomHttpClient {

    fun getClient(userBuilder: okhttp3.OkHttpClient.Builder?): OkHttpClient {

        // A supplied builder is modified directly, not copied.
        val builder = userBuilder ?: OkHttpClient.Builder()

        // Offline mode skips the header interceptor, so those requests carry no cyrivia headers.
        if (!CyriViaSdk.isOfflineMode) {
            builder.addInterceptor { chain ->
                val original = chain.request()
                val request = original.newBuilder()
                        .addHeader("cyrivia-os", "Android")
                        .addHeader("cyrivia-devicetype", CommonUtils.getDeviceType())
                        .addHeader("Connection", "keep-alive")
                        .build()
                chain.proceed(request)
            }
        }

        // Only a fresh builder gets these 30-second timeouts, so a supplied builder keeps its own
        // settings.
        if (userBuilder == null) {
            builder.readTimeout(30, TimeUnit.SECONDS)
            builder.connectTimeout(30, TimeUnit.SECONDS)
        }

        return builder.build()
    }
}
