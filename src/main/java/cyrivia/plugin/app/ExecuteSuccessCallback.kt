/*
 * Wraps a CallbackContext as a no-argument function that reports plain success.
 */
package cyrivia.plugin.app

import inswave.cyrivia.view.core.CallbackContext

private class ExecuteSuccessCallback(private val callbackContext: CallbackContext) : () -> Unit {
    override fun invoke() = callbackContext.success()
}
