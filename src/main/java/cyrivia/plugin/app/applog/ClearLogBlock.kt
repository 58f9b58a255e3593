/*
 * Clears the device log on the IO dispatcher inside the receiver scope, then calls the callback; a
 * failed clear skips it.
 */
package cyrivia.plugin.app.applog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.clearLogBlock(successCallback: () -> Unit) {
	launch(Dispatchers.IO) {
		clearLogLaunchBlock()
		// Runs once the clear has finished.
		successCallback()
	}
}
