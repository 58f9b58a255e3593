/*
 * Writes a report string to a file in a coroutine on the IO dispatcher, creating missing parent
 * directories first; the returned Job lets the caller wait for or cancel the write.
 */
package cyrivia.plugin.app.applog

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.apache.commons.io.IOUtils

internal class AppLogExternalFileLegacyOs(
    private val destFile: File,
    private val report: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): Job {
        return scope.launch(Dispatchers.IO) {
            if (destFile.parentFile?.exists()!!.not()) {
                destFile.parentFile?.mkdirs()
            }
            // The stream is closed whether or not the write succeeds.
            FileOutputStream(destFile).use {
                // Bytes are UTF-8; an existing file is truncated and replaced, not appended to.
                IOUtils.write(report.toByteArray(), it)
            }
        }
    }
}
