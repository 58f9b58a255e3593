/*
 * Maps a numeric orientation argument onto a requested orientation for the plugin activity and
 * reports success. The number is matched against SCREENORIENTATION ordinals, and unmatched values
 * throw.
 */
package cyrivia.plugin.app

import android.content.pm.ActivityInfo

import com.google.gson.Gson

import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus

internal suspend fun setScreenOrientationAction(plugin: AppPlugin, rawArgs: String, callbackContext: CallbackContext) {
    val data = Gson().fromJson(rawArgs, AppPlugin.ScreenOrientation::class.java)
    // A missing orientation becomes -1, which no ordinal can equal, so it falls to the else
    // branch.
    val rotValue = data.orientation ?: -1

    // Matching is by ordinal position, so reordering SCREENORIENTATION entries changes what each
    // number selects; for example, if PORTRAIT is the second entry, orientation 1 locks portrait.
    when (rotValue) {
        AppPlugin.Companion.SCREENORIENTATION.SENSOR.ordinal -> {
            plugin.pluginActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            callbackContext.success()
        }
        AppPlugin.Companion.SCREENORIENTATION.PORTRAIT.ordinal -> {
            plugin.pluginActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            callbackContext.success()
        }
        AppPlugin.Companion.SCREENORIENTATION.LANDSCAPE.ordinal -> {
            plugin.pluginActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            callbackContext.success()
        }
        AppPlugin.Companion.SCREENORIENTATION.LANDSCAPE_SENSOR.ordinal -> {
            plugin.pluginActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            callbackContext.success()
        }
        else -> {
            // Any number outside the four handled ordinals leaves the activity's orientation
            // unchanged.
            throw AppPluginException(CallbackStatus.INVALID_PARAM_TYPE, message = "Screen Orientation Invalid")
        }
    }
}
