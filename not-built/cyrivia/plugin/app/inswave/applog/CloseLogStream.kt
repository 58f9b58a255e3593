/*
 * Closes a log output stream, doing nothing when it is null.
 */
package cyrivia.plugin.app.inswave.applog

import java.io.FileOutputStream

suspend fun closeLogStream(
    fos: FileOutputStream?
) {
    fos?.close()
}
