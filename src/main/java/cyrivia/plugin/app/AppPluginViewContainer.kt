/*
 * Process-wide singleton holding WebView setup; startWebViewContainerId starts at -1.
 */
package cyrivia.plugin.app

import android.annotation.SuppressLint
import android.webkit.WebView

@SuppressLint("StaticFieldLeak")
object AppPluginViewContainer {
    var startWebViewContainerId: Int = -1
    var useComposeView = false
    internal var composeWebView: WebView? = null
}
