/*
 * Checks the plug-in's setPreference, getPreference and removePreference actions end to end
 * against its data store. Each test sends an action with JSON arguments through host.call and
 * checks the result's status, where null means success, and its message. Some tests seed or read
 * the store directly through appPluginDataStore inside runBlocking, so the action under test is
 * the only one in play.
 */
package cyrivia.plugin.app

import androidx.datastore.preferences.core.stringPreferencesKey
import inswave.cyrivia.view.core.CallbackStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceTest {
    private val host = PluginHost()

    /**
     * Reads the key straight from the store with "absent" as the default, so a check can tell a
     * key that was never written or was removed from any value that was stored.
     */
    private fun stored(key: String) = runBlocking { host.plugin.appPluginDataStore.getData(stringPreferencesKey(key), "absent") }

    @Test
    fun setPreferenceStoresTheString() {
        assertNull(host.call("setPreference", """{"key": "set-key", "value": "v1"}""")!!.status)
        assertEquals("v1", stored("set-key"))
    }

    @Test
    fun getPreferenceGivesTheStoredString() {
        runBlocking { host.plugin.appPluginDataStore.setData(stringPreferencesKey("get-key"), "v2") }
        val result = host.call("getPreference", """{"key": "get-key"}""")!!
        assertNull(result.status)
        // The payload is a JSON object keyed by the action's name that holds the stored string.
        assertEquals("""{"getPreference":"v2"}""", result.message)
    }

    @Test
    fun removePreferenceRemovesItAndThenItIsUnknown() {
        runBlocking { host.plugin.appPluginDataStore.setData(stringPreferencesKey("removed-key"), "v3") }
        assertNull(host.call("removePreference", """{"key": "removed-key"}""")!!.status)
        // The removal must drop the key itself, not overwrite it with some value.
        assertEquals("absent", stored("removed-key"))
        val result = host.call("getPreference", """{"key": "removed-key"}""")!!
        // Once the key is gone, getPreference answers with PREFERENCE_KEY_NOT_MATCH and its
        // errorMsg rather than an empty success.
        assertEquals(AppPluginError.PREFERENCE_KEY_NOT_MATCH.statusModel, result.status)
        assertEquals(AppPluginError.PREFERENCE_KEY_NOT_MATCH.errorMsg, result.message)
    }

    @Test
    fun aMissingKeyOrValueIsAnInvalidParam() {
        // Each pair lacks one required field: setPreference has no value, and getPreference and
        // removePreference have no key.
        for ((action, args) in listOf(
            "setPreference" to """{"key": "k"}""",
            "getPreference" to "{}",
            "removePreference" to "{}"
        )) {
            // The action and its arguments form the assertion message, so a failure names the call
            // that broke.
            assertEquals("$action $args", CallbackStatus.INVALID_PARAM.statusModel, host.call(action, args)!!.status)
        }
        // The rejected setPreference for "k" must not have written anything.
        assertEquals("absent", stored("k"))
    }
}
