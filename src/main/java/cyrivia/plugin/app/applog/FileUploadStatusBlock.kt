package cyrivia.plugin.app.applog

import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import retrofit2.Response

internal fun fileUploadStatusBlock(
	statusCode: Ref.IntRef, response: Response<ResponseBody>, message: Ref.ObjectRef<String?>
) {
	statusCode.element = response.code()
	// Stores the error body's text, which also closes it, and "null" when absent.
	message.element = "${response.errorBody()?.string()}"
}
