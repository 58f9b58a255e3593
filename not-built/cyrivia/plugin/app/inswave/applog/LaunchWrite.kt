/*
 * Writes the report to a content Uri on the IO dispatcher and returns the launched Job.
 */
package cyrivia.plugin.app.inswave.applog

import android.content.ContentResolver
import android.net.Uri
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.apache.commons.io.IOUtils

fun launchWrite(scope: CoroutineScope, resolver: ContentResolver, fileUri: Ref.ObjectRef<Uri?>, report: String): Job {
    return scope.launch(Dispatchers.IO) {
        // The Ref is read only when the coroutine runs, so it must hold a Uri by then; a null
        // stream skips the write.
        resolver.openOutputStream(fileUri.element!!)?.use {
            IOUtils.write(report.toByteArray(), it)
        }
    }
}
