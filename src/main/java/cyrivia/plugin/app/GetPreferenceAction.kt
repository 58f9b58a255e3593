/*
 * Reads the string preference named by the JSON key argument and returns it to the callback as a
 * getPreference field. A null key, or a lookup that yields the "null" fallback, throws
 * AppPluginException instead.
 */
package cyrivia.plugin.app

import androidx.datastore.preferences.core.stringPreferencesKey

import com.google.gson.Gson

import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus

import org.json.JSONObject

internal suspend fun getPreferenceAction(plugin: AppPlugin, rawArgs: String, callbackContext: CallbackContext) {
    val data = Gson().fromJson(rawArgs, AppPlugin.Preference::class.java)

    // A null key cannot form a preferences key, so the call fails with INVALID_PARAM before the
    // DataStore is read.
    if (data.key == null) {
        throw AppPluginException(CallbackStatus.INVALID_PARAM)
    } else {
        // "null" is the fallback returned when the key is not stored
        val value = plugin.appPluginDataStore.getData(
            stringPreferencesKey(data.key),
            "null"
        )
        // For example, a stored value "dark" gives {"getPreference":"dark"}.
        if (value != "null") {
            val retVal = JSONObject()
            retVal.put("getPreference", value)
            callbackContext.success(retVal)
        } else {
            throw AppPluginException(
                pluginError = AppPluginError.PREFERENCE_KEY_NOT_MATCH,
                message = AppPluginError.PREFERENCE_KEY_NOT_MATCH.errorMsg
            )
        }
    }
}
