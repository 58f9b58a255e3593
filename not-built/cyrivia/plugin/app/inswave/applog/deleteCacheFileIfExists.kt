/*
 * Marks an existing file for deletion when the JVM exits, not immediately.
 */
package cyrivia.plugin.app.inswave.applog

import java.io.File

private suspend fun deleteCacheFileIfExists(file: File) {
    if (file.exists()) file.deleteOnExit()
}
