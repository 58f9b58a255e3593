/*
 * Writes a report to a content URI as UTF-8 bytes.
 */
package cyrivia.plugin.app.applog

import android.content.ContentResolver
import android.net.Uri
import kotlin.jvm.internal.Ref
import org.apache.commons.io.IOUtils

suspend fun writeToUri(resolver: ContentResolver, fileUri: Ref.ObjectRef<Uri>, report: String) {
    // A null URI element throws here, a null stream from the resolver skips the write, and use
    // closes the stream afterwards.
    resolver.openOutputStream(fileUri.element!!)?.use {
        IOUtils.write(report.toByteArray(Charsets.UTF_8), it)
    }
}
