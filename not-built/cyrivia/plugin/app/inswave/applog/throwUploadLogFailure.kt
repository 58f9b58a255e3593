/*
 * Wraps a throwable in an AppPluginException tagged UPLOAD_LOG_FAIL, filling that error's message
 * template with the throwable's localized message.
 */
package cyrivia.plugin.app.inswave.applog

import cyrivia.plugin.app.AppPluginError
import cyrivia.plugin.app.AppPluginException

private suspend fun throwUploadLogFailure(failure: Throwable): Nothing {
    throw AppPluginException(
        error = AppPluginError.UPLOAD_LOG_FAIL,
        errorMsg = String.format(AppPluginError.UPLOAD_LOG_FAIL.errorMsg, failure.localizedMessage)
    )
}
