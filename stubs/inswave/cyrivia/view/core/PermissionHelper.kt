// Stands in for the host framework's permission helper; the host hands the answer to the
// plug-in's onRequestPermissionResult.
package inswave.cyrivia.view.core

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import inswave.cyrivia.base.plugin.CyriViaPlugin

object PermissionHelper {
    fun hasPermission(plugin: CyriViaPlugin, permission: String): Boolean =
        ContextCompat.checkSelfPermission(plugin.pluginContext, permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermissions(plugin: CyriViaPlugin, requestCode: Int, permissions: Array<String>) =
        ActivityCompat.requestPermissions(plugin.pluginActivity, permissions, requestCode)
}
