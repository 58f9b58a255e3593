/*
 * Embeds a shared, pre-built WebView in Compose only while the global isVisibleStartWebView flag
 * is true, and loads it with the URL and header held in startWebViewModel.
 * AppPluginViewContainer.composeWebView must be set before the flag turns true, because the
 * factory dereferences it with !!.
 */
package cyrivia.plugin.app.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import inswave.cyrivia.extension.loadMatrixUrl
import inswave.cyrivia.utils.CommonUtils
import cyrivia.plugin.app.AppPlugin
import cyrivia.plugin.app.AppPluginViewContainer

var isVisibleStartWebView = mutableStateOf(false)
var startWebViewModel = mutableStateOf(AppPlugin.StartWebView())

@Composable
fun StartWebView(modifier: Modifier = Modifier) {
    // remember returns the same global state object, so replacing startWebViewModel.value is seen
    // by the update block below.
    val appPluginWebView = remember { startWebViewModel }
    if (isVisibleStartWebView.value) {
        // factory runs once per entry into composition and paints the white background; update
        // runs then and again whenever the state it reads changes, reloading the page each time.
        AndroidView(
            modifier = modifier,
            factory = { context ->
                AppPluginViewContainer.composeWebView?.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        CommonUtils.getResourceID("white", "color")
                    )
                )
                AppPluginViewContainer.composeWebView!!
            },
            update = { webView ->
                webView.loadMatrixUrl(appPluginWebView.value.url, appPluginWebView.value.header)
            },
        )
    }
}
