// Stands in for the host framework's utilities.
package inswave.cyrivia.utils

import android.content.pm.ApplicationInfo
import android.util.Log
import inswave.cyrivia.CyriViaSdk

object CommonUtils {
    fun getDeviceType(): String =
        if (CyriViaSdk.appContext.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

    fun isDebugMode(): Boolean =
        CyriViaSdk.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun getResourceID(name: String, type: String): Int =
        CyriViaSdk.appContext.resources.getIdentifier(name, type, CyriViaSdk.appContext.packageName)
}

object WLog {
    private const val TAG = "CyriVia"

    fun d(message: String) = Log.d(TAG, message)

    fun e(message: String?, throwable: Throwable?) = Log.e(TAG, message, throwable)
}
