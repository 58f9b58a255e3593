/*
 * Runs writeToUri on the IO dispatcher within the given scope.
 */
package cyrivia.plugin.app.applog

import android.content.ContentResolver
import android.net.Uri
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Returns the launched Job at once while the write runs on its own, so a caller can join the Job
 * to wait for the write.
 */
fun launchWriteToUri(scope: CoroutineScope, resolver: ContentResolver, fileUri: Ref.ObjectRef<Uri>, report: String) = scope.launch(Dispatchers.IO) {
    writeToUri(resolver, fileUri, report)
}
