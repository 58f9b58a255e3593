/*
 * Declares the one multipart POST used for log uploads; fullPath is inserted unescaped, so its
 * slashes form path segments relative to the base URL.
 */
package cyrivia.plugin.app.retrofit

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface AppRetrofitService {

    @Multipart
    @POST("{fullPath}")
    suspend fun uploadLogFile(
        @Path(value = "fullPath", encoded = true) fullPath: String,
        @Part uploadFile: MultipartBody.Part
    ): Response<ResponseBody>
}
