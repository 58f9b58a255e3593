/*
 * Closes the stream held in a shared reference, and does nothing while it is unset.
 */
package cyrivia.plugin.app.applog

import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

internal class AppLogFileStreamCloser(
    private val fos: Ref.ObjectRef<FileOutputStream?>,
) {
    suspend operator fun invoke() {
        fos.element?.close()
    }
}
