/*
 * Uploads a log file as a multipart POST to a caller-given path on the configured server and hands
 * back the Retrofit response through a cold Flow. The module builds one Retrofit service on first
 * use and reuses it for every later upload from the same instance. That service uses a lenient
 * Gson converter and an OkHttp client from CustomHttpClient.
 */
package cyrivia.plugin.app.inswave.retrofit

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
        private val serverUrl: String = CyriViaConfig.serverUrl) {

    /**
     * Lenient parsing lets the Gson converter accept loosely formed JSON.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
                .setLenient()
                .create()
    }

    /**
     * Built lazily, on the first upload call, so CyriViaSdk options and the server URL are read
     * then rather than at construction.
     */
    private val appRetrofitService by lazy {

        // Retrofit uses the first factory that accepts a type, so scalar bodies such as String are
        // handled before Gson sees them.
        val retrofit = Retrofit.Builder()
                .baseUrl(serverUrl.addPostfix("/"))
                .client(CustomHttpClient().getClient(CyriViaSdk.options.okHttpClientBuilder))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        retrofit.create(AppRetrofitService::class.java)
    }

    /*
    *   로그 파일 업로드 (IO 디스패처에서 실행)
    * */
    suspend fun uploadLogFile(fullPath: String, uploadFile: MultipartBody.Part): Flow<Response<ResponseBody>> = flow {
        // The request runs only when the flow is collected, once per collection. The Response is
        // emitted for any HTTP status, so callers must check isSuccessful themselves.
        this.emit(appRetrofitService.uploadLogFile(fullPath, uploadFile))
    }.flowOn(Dispatchers.IO)
}
