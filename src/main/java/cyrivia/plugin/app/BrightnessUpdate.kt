/*
 * Applies a brightness percentage from 0 to 100 to the plugin activity's window and reports
 * success. A value outside that range goes to the plugin's exception handler instead.
 */
package cyrivia.plugin.app

import inswave.cyrivia.utils.WLog
import inswave.cyrivia.view.core.CallbackContext

import kotlinx.coroutines.withContext

class BrightnessUpdate(
    private val data: AppPlugin.BrightnessModel,
    private val plugin: AppPlugin,
    private val callbackContext: CallbackContext
) {
    suspend fun run(){
        if (data.brightness in 0..100) {
            // Converts the percentage to the 0.0–1.0 scale that screenBrightness uses, so 75
            // becomes 0.75f and 0 becomes 0.0f.
            val brightness = data.brightness * 0.01f

            WLog.d("brightness: $brightness ++++")

            val layoutparams = plugin.pluginActivity.window.attributes
            layoutparams.screenBrightness = brightness

            // Changes to the params take effect only once they are assigned back to
            // window.attributes. That assignment and the success callback both run in
            // cyriViaScope's coroutine context.
            withContext(plugin.cyriViaScope.coroutineContext) {
                plugin.pluginActivity.window.attributes = layoutparams
                callbackContext.success()
            }
        } else {
            plugin.handleException(IllegalArgumentException("possible use value size is 0 ~ 100"), callbackContext)
        }
    }
}
