package cyrivia.plugin.app.applog

import cyrivia.plugin.app.AppPluginError
import cyrivia.plugin.app.AppPluginException

@Throws(Exception::class)
internal fun fileUploadErrorBlock(e: Throwable?) {
	// A null error means no failure, so nothing is thrown.
	e ?: return
	throw AppPluginException(
		error = AppPluginError.UPLOAD_LOG_FAIL,
		errorMessage = String.format(AppPluginError.UPLOAD_LOG_FAIL.errorMsg, e.localizedMessage)
	)
}
