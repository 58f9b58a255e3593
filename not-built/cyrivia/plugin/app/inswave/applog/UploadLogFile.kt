/*
 * Uploads a log file as a multipart part named "file" and hands each response to
 * FileUploadCollector, which runs in the calling scope.
 */
package cyrivia.plugin.app.inswave.applog

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

suspend fun CoroutineScope.uploadFile(
    factory: AppLogFactory,
    file: File,
    uploadUrl: String,
    successCallback: (Boolean) -> Unit
) {
    val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
    val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
    // Errors from the request flow go to fileUploadError. fileUploadCompleted then gets null or a
    // later exception.
    factory.retrofit.uploadLogFile(uploadUrl.removePrefix("/"), body)
        .catch { fileUploadError(it) }
        .onCompletion { fileUploadCompleted(it) }
        .collect(FileUploadCollector(this, factory, file, successCallback))
}
