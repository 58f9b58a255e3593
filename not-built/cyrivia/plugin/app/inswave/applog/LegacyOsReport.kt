package cyrivia.plugin.app.inswave.applog

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.apache.commons.io.IOUtils

fun CoroutineScope.writeLegacyReport(destFile: File, report: String): Job {
    val scope = this
    return scope.launch(Dispatchers.IO) {
        // Throws NullPointerException when destFile has no parent directory.
        if (!destFile.parentFile?.exists()!!) {
            destFile.parentFile?.mkdirs()
        }
        // FileOutputStream truncates an existing file, so each report replaces the previous one.
        // Closed whether or not the write succeeds.
        FileOutputStream(destFile).use { fos ->
            IOUtils.write(report.toByteArray(Charsets.UTF_8), fos)
        }
    }
}
