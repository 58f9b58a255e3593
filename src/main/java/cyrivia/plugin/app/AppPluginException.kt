/*
 * Wraps a plugin failure and resolves which status and text to report from its optional sources.
 */
package cyrivia.plugin.app

import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel

class AppPluginException(
    val callbackStatus: CallbackStatus? = null,
    val pluginError: AppPluginError? = null,
    message: String? = null
) : Exception(message) {

    override val message: String?
        get() = super.message

    // Prefers the callback status, then the plugin error, then UNKNOWN.
    val statusModel: CallbackStatusModel
        get() = callbackStatus?.statusModel ?: pluginError?.statusModel ?:CallbackStatus.UNKNOWN.statusModel

    /**
     * An explicit message wins over both templates; toString is the last fallback when all three
     * are null.
     */
    fun errorMessage(): String {
        return message ?: callbackStatus?.errorMsg ?: pluginError?.errorMsg ?: this.toString()
    }
}
