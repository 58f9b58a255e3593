/*
 * Stores the JSON argument's value under its key as a string preference in the plugin's DataStore,
 * then reports plain success.
 */
package cyrivia.plugin.app

import androidx.datastore.preferences.core.stringPreferencesKey

import com.google.gson.Gson

import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus

internal suspend fun setPreferenceAction(plugin: AppPlugin, rawArgs: String, callbackContext: CallbackContext) {
    val data = Gson().fromJson(rawArgs, AppPlugin.Preference::class.java)
    // Both fields are required: a null in either throws INVALID_PARAM before anything is written.
    if (data.key == null || data.value == null) {
        throw AppPluginException(CallbackStatus.INVALID_PARAM)
    }
    plugin.appPluginDataStore.setData(
        stringPreferencesKey(data.key),
        data.value
    )
    callbackContext.success()
}
