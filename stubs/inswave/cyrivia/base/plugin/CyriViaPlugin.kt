// Stands in for the host framework's plug-in base class.
package inswave.cyrivia.base.plugin

import android.content.Context
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import inswave.cyrivia.CyriViaSdk
import inswave.cyrivia.base.datastore.DataStoreRepository
import inswave.cyrivia.base.datastore.cyriViaDatastore
import inswave.cyrivia.config.PluginDataModel
import inswave.cyrivia.utils.CommonUtils
import inswave.cyrivia.view.core.CallbackContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

open class CyriViaPlugin {
    lateinit var pluginActivity: AppCompatActivity
        private set
    val pluginContext: Context get() = pluginActivity

    /** The page's main web view, under each name that plug-ins read it by. */
    lateinit var webView: WebView
        private set
    val pluginWebView: WebView get() = webView
    val coreWebView: WebView get() = webView

    /** One failed call does not end the others. */
    val cyriViaScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val dataStoreRepo: DataStoreRepository by lazy {
        DataStoreRepository(pluginContext.applicationContext.cyriViaDatastore)
    }

    /** The host sets a plug-in up with its activity and web view, then initialises it. */
    fun initialize(activity: AppCompatActivity, mainWebView: WebView) {
        CyriViaSdk.init(activity)
        pluginActivity = activity
        webView = mainWebView
        pluginInitialize()
    }

    fun getResourceID(name: String, type: String): Int = CommonUtils.getResourceID(name, type)

    open fun pluginInitialize() {}

    open fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean = false

    open fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {}

    open fun onStop() {}

    open fun onDestroy() {}

    open fun onBackPressed(pluginModel: PluginDataModel) {}
}
