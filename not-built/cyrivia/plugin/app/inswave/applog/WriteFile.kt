/*
 * Opens the file fresh, truncating it, keeps the stream in the caller's Ref, and writes the report
 * as UTF-8 bytes.
 */
package cyrivia.plugin.app.inswave.applog

import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import org.apache.commons.io.IOUtils

suspend fun writeFile(fos: Ref.ObjectRef<FileOutputStream>, file: File, report: String) {
    fos.element = FileOutputStream(file)
    IOUtils.write(report.toByteArray(), fos.element)
}
