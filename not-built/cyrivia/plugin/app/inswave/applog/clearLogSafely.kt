/*
 * Clears the logcat buffer by running a "logcat -c" process, started through launchSafety in the
 * current coroutine context, and rethrows any failure it reports.
 */
package cyrivia.plugin.app.inswave.applog

import inswave.cyrivia.extension.launchSafety
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.clearLogSafely(
    successCallback: () -> Unit
): Job {
    return launchSafety(currentCoroutineContext(), {
        launch(Dispatchers.IO) {
            Runtime.getRuntime().exec("logcat -c")
        }
        // Runs as soon as the IO job is launched, without waiting for it to finish.
        successCallback()
    }) { throwable ->
        throw throwable
    }
}
