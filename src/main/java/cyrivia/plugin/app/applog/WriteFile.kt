/*
 * Writes a report to a file as UTF-8 bytes.
 */
package cyrivia.plugin.app.applog

import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import org.apache.commons.io.IOUtils

/**
 * 写入文件
 */
suspend fun writeFile(fos: Ref.ObjectRef<FileOutputStream>, file: File, report: String) {
    // The opened stream is stored in fos.element, so the caller still holds it after the function
    // returns.
    fos.element = FileOutputStream(file)
    IOUtils.write(report.toByteArray(Charsets.UTF_8), fos.element)
}
