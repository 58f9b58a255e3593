/*
 * Asks the page's WebSquare logger for its log in the WebView, then passes the result, or an empty
 * string when null, to getLogPath.
 */
package cyrivia.plugin.app

import cyrivia.plugin.app.applog.AppLogPathModel
import inswave.cyrivia.view.core.CallbackContext

internal suspend fun logPathAction(plugin: AppPlugin, type: Int, data: AppLogPathModel, callbackContext: CallbackContext) {
    plugin.webView.evaluateJavascript("javascript:WebSquare.logger.getLog();") {
        plugin.getLogPath(type, it ?: "" , data.fileName!!, callbackContext)
    }
}
