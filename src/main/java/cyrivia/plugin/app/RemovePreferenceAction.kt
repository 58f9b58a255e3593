/*
 * Deletes the string preference named by the JSON key argument from the plugin's DataStore, then
 * reports plain success.
 */
package cyrivia.plugin.app

import androidx.datastore.preferences.core.stringPreferencesKey

import com.google.gson.Gson

import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus

internal suspend fun removePreferenceAction(plugin: AppPlugin, rawArgs: String, callbackContext: CallbackContext) {
    val data = Gson().fromJson(rawArgs, AppPlugin.Preference::class.java)
    if (data.key == null) {
        throw AppPluginException(CallbackStatus.INVALID_PARAM)
    }
    plugin.appPluginDataStore.removeData(
        stringPreferencesKey(data.key)
    )
    // Success is sent only after removeData returns, so a failure there propagates instead of
    // being reported as success.
    callbackContext.success()
}
