// Stands in for the host framework's extension functions.
package inswave.cyrivia.extension

import android.webkit.WebView
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches block; a failure of it or of any coroutine that it started reaches onError. */
fun CoroutineScope.launchSafety(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    onError: (Throwable) -> Unit
): Job = launch(context + CoroutineExceptionHandler { _, e -> onError(e) }, block = block)

fun WebView.loadMatrixUrl(url: String, headers: Map<String, String>?) {
    if (headers == null) loadUrl(url) else loadUrl(url, headers)
}

fun String.addPostfix(postfix: String): String = if (endsWith(postfix)) this else this + postfix
