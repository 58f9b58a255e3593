package cyrivia.plugin.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPluginTest {
    @Test
    fun appVersionGivesTheManifestsVersion() {
        val result = PluginHost().call("appVersion")!!
        assertNull(result.status)
        val payload = JSONObject(result.message)
        assertEquals("1.0", payload.getString("version"))
        assertEquals("1", payload.getString("versionCode"))
    }
}
