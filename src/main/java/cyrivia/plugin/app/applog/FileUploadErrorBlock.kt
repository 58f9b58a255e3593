package cyrivia.plugin.app.applog

import cyrivia.plugin.app.AppPluginError
import cyrivia.plugin.app.AppPluginException

@Throws(Exception::class)
internal fun fileUploadErrorBlock(e: Throwable?) {
	// A null error means no failure, and an AppPluginException is already classified, so nothing is
	// thrown for either.
	if (e == null || e is AppPluginException) return
	throw AppPluginException(
		pluginError = AppPluginError.UPLOAD_LOG_FAIL,
		message = String.format(AppPluginError.UPLOAD_LOG_FAIL.errorMsg, e.localizedMessage)
	)
}
