package cyrivia.plugin.app.inswave.applog

import kotlin.jvm.internal.Ref
import okhttp3.ResponseBody
import retrofit2.Response

private suspend fun setFailureDetails(
    statusCode: Ref.IntRef,
    response: Response<ResponseBody>,
    message: Ref.ObjectRef<String>
) {
    // Results go out through Ref holders; the error body's text is read, which also closes it, and
    // a null errorBody() renders as "null" in the template.
    statusCode.element = response.code()
    message.element = "${response.errorBody()?.string()}"
}
