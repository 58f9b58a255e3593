/*
 * Runs the log clear through launchSafety with the current coroutine context and
 * clearLogErrorHandler, which rethrows whatever it receives, and returns the resulting Job.
 */
package cyrivia.plugin.app.applog

import inswave.cyrivia.extension.launchSafety
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

suspend fun CoroutineScope.clearLogCoroutine(
	successCallback: () -> Unit
): Job = launchSafety(
	currentCoroutineContext(), { clearLogBlock(successCallback) }, ::clearLogErrorHandler
)
