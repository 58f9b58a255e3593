/*
 * Builds a Retrofit service for the configured server on first use and exposes the log upload as a
 * cold Flow that runs on the IO dispatcher. Nothing is sent until the Flow is collected, and each
 * collection posts once and emits one response.
 */
package cyrivia.plugin.app.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import inswave.cyrivia.CyriViaSdk
import inswave.cyrivia.config.CyriViaConfig
import inswave.cyrivia.extension.addPostfix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class AppRetrofitModule(
    private val serverUrl: String = CyriViaConfig.serverUrl
) {
    private val gson: Gson by lazy {
        GsonBuilder()
            .setLenient()
            .create()
    }

    /**
     * addPostfix gives the base URL the trailing slash Retrofit requires; the scalars converter is
     * registered first, so plain String and primitive bodies go to it before Gson.
     */
    private val appRetrofitService: AppRetrofitService by lazy {
        Retrofit.Builder()
            .baseUrl(serverUrl.addPostfix("/"))
            .client(CustomHttpClient().getClient(CyriViaSdk.options.okHttpClientBuilder))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build().create(AppRetrofitService::class.java)
    }

    /**
     * HTTP error codes arrive as an emitted Response rather than an exception, while network
     * failures are thrown to the collector.
     */
    suspend fun uploadLogFile(fullPath: String, uploadFile: MultipartBody.Part): Flow<Response<ResponseBody>> =
        flow {
            emit(appRetrofitService.uploadLogFile(fullPath, uploadFile))
        }.flowOn(Dispatchers.IO)
}
