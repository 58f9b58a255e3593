/*
 * Declares the multipart upload call. fullPath is inserted into the URL unescaped, so any slashes
 * in it become extra path segments under the base URL.
 */
package cyrivia.plugin.app.inswave.retrofit

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/*
*   Application 로그 업로드 서비스
* */
interface AppRetrofitService {

    @Multipart
    @POST("{fullPath}")
    suspend fun uploadLogFile(
            @Path(value = "fullPath", encoded = true) fullPath: String,
            @Part uploadFile: MultipartBody.Part
    ): Response<ResponseBody>
}
