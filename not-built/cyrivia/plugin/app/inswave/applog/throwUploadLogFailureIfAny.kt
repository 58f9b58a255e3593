/*
 * Throws an AppPluginException tagged UPLOAD_LOG_FAIL when a failure is given, and returns
 * normally on null.
 */
package cyrivia.plugin.app.inswave.applog

import cyrivia.plugin.app.AppPluginError
import cyrivia.plugin.app.AppPluginException

private suspend fun throwUploadLogFailureIfAny(failure: Throwable?) {
    if (failure != null) {
        // Uses the same message formatting as throwUploadLogFailure.
        throw AppPluginException(
            error = AppPluginError.UPLOAD_LOG_FAIL,
            errorMsg = String.format(AppPluginError.UPLOAD_LOG_FAIL.errorMsg, failure.localizedMessage),
        )
    }
}
