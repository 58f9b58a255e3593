/*
 * Uploads a log file as a multipart part through the factory's Retrofit flow and handles each
 * response. On success, the factory's emit block runs on the main dispatcher with the file and
 * callback. On failure, the status details are read, the cached file is deleted, and a
 * network-error exception is thrown. Upstream flow errors go to the catch block, and the
 * completion block runs with any cause.
 */
package cyrivia.plugin.app.applog

import inswave.cyrivia.view.core.CallbackStatus
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlin.jvm.internal.Ref
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import cyrivia.plugin.app.AppPluginException

internal class AppLogFileUploadAction(
    private val file: File,
    private val factory: AppLogFactory,
    private val uploadUrl: String,
    private val successCallback: (Boolean) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val filePart = MultipartBody.Part.createFormData(
            "file",
            file.name,
            requestFile
        )
        // The leading slash is dropped so that the path resolves relative to the Retrofit base
        // URL.
        factory.retrofit.uploadLogFile(uploadUrl.removePrefix("/"), filePart)
            .catch { fileUploadCatchBlock(it) }
            .onCompletion { fileUploadErrorBlock(it) }
            .collect { response ->
                try {
                    if (response.isSuccessful) {
                        scope.launch(Dispatchers.Main) { factory.fileUploadEmitBlock(file, successCallback) }
                    } else {
                        // Filled from the error response on the default dispatcher
                        val rCode = Ref.IntRef()
                        val rMessage = Ref.ObjectRef<String?>()
                        withContext(Dispatchers.Default) { fileUploadStatusBlock(rCode, response, rMessage) }
                        factory.deleteCacheFile(file)
                        throw AppPluginException(
                            CallbackStatus.NETWORK_RESPONSE_ERROR,
                            message = "Network Error. code = ${rCode.element}, message = ${rMessage.element}"
                        )
                    }
                } catch (e: Exception) {
                    // Plugin exceptions pass through unchanged, so the network-error status is not
                    // replaced by UNKNOWN.
                    if (e is AppPluginException) {
                        throw e
                    }
                    throw AppPluginException(
                        CallbackStatus.UNKNOWN,
                        message = e.toString()
                    )
                }
            }
    }
}
