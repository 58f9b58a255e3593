/*
 * Deletes the given log file through deleteCacheFile, then passes true to the caller's notifier.
 */
package cyrivia.plugin.app.inswave.applog

import java.io.File

private suspend fun AppLogFactory.deleteAndNotifySuccess(
    logFile: File,
    successNotifier: (Boolean) -> Unit
) {
    deleteCacheFile(logFile)
    successNotifier(true)
}
