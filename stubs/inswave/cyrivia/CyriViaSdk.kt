// Stands in for the host framework's SDK entry point (the framework is its maker's and not served).
package inswave.cyrivia

import android.content.Context
import android.view.View
import android.webkit.WebView
import okhttp3.OkHttpClient

object CyriViaSdk {
    class CyriVia(private val context: Context) {
        fun makeWebView(): WebView? = WebView(context).apply { id = View.generateViewId() }
    }

    class Options(var okHttpClientBuilder: OkHttpClient.Builder? = null)

    private var cyriVia: CyriVia? = null
    internal lateinit var appContext: Context
    val options = Options()
    var isOfflineMode = false

    /** The host starts the SDK with its activity before it sets up any plug-in. */
    fun init(activity: Context) {
        appContext = activity.applicationContext
        cyriVia = CyriVia(activity)
    }

    fun getCyriVia(): CyriVia? = cyriVia
}
