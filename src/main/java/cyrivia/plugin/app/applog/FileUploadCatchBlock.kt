/*
 * Turns any upload failure into an AppPluginException tagged UPLOAD_LOG_FAIL, formatting the
 * cause's localized message into that error's message template.
 */
package cyrivia.plugin.app.applog

import cyrivia.plugin.app.AppPluginError
import cyrivia.plugin.app.AppPluginException

@Throws(Exception::class)
internal fun fileUploadCatchBlock(e: Throwable) {
	throw AppPluginException(
		pluginError = AppPluginError.UPLOAD_LOG_FAIL,
		message = String.format(AppPluginError.UPLOAD_LOG_FAIL.errorMsg, e.localizedMessage)
	)
}
