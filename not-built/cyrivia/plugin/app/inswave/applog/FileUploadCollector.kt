/*
 * Handles each upload response that the log upload flow emits. A successful response starts the
 * success handling on the main dispatcher in the supplied scope and does not wait for it. A failed
 * response reads its error details off the main thread, deletes the cached log file and throws a
 * network-response error.
 */
package cyrivia.plugin.app.inswave.applog

import inswave.cyrivia.view.core.CallbackStatus
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.ResponseBody
import retrofit2.Response
import cyrivia.plugin.app.AppPluginException

class FileUploadCollector(
    private val scope: CoroutineScope,
    private val factory: AppLogFactory,
    private val file: File,
    private val successCallback: (Boolean) -> Unit
) : FlowCollector<Response<ResponseBody>> {
    override suspend fun emit(value: Response<ResponseBody>) {
        try {
            if (value.isSuccessful) {
                scope.launch(Dispatchers.Main) {
                    fileUploadSucceeded(factory, file, successCallback)
                }
            } else {
                // The code and message are extracted on the default dispatcher before the cache
                // file is deleted.
                val (code, msg) = withContext(Dispatchers.Default) {
                    fileUploadErrorDetails(value)
                }
                // The cached log file is dropped before reporting the failed upload
                factory.deleteCacheFile(file)
                throw AppPluginException(
                    CallbackStatus.NETWORK_RESPONSE_ERROR,
                    message = "Network Error. code = $code, message = $msg"
                )
            }
        } catch (e: Exception) {
            // Any other failure inside emit, such as one from the deletion, is rewrapped with
            // UNKNOWN status.
            if (e is AppPluginException) {
                throw e
            } else {
                throw AppPluginException(
                    CallbackStatus.UNKNOWN,
                    message = e.toString()
                )
            }
        }
    }
}
