package cyrivia.plugin.app

import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import inswave.cyrivia.config.PluginData

/**
 * The host's activity, as the framework's would be: the main web view and the sub web view
 * container, AppPlugin set up through the host stand-in, and what a host forwards to it.
 */
class HostActivity : AppCompatActivity() {
    val plugin = AppPlugin()
    lateinit var mainWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_plugin_host)
        mainWebView = findViewById(R.id.main_web_view)
        plugin.initialize(this, mainWebView)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The two arrays line up by index, so this maps each permission to whether it was granted.
        val answers = permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) }
        plugin.onRequestPermissionResult(requestCode, answers)
    }

    @Deprecated("The host's back press")
    override fun onBackPressed() {
        // Back goes to the newest attached view first. The activity's own back runs only when none
        // is attached.
        val newest = PluginData.attachedViewItem.lastOrNull()
        if (newest != null) plugin.onBackPressed(newest) else super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        plugin.onStop()
    }

    override fun onDestroy() {
        // The plug-in is torn down before the activity's own teardown.
        plugin.onDestroy()
        super.onDestroy()
    }
}
