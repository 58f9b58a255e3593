/*
 * Runs AppPlugin's one-shot actions through PluginHost.call and checks each result or its effect
 * on the activity, the main web view, app files or started intents. A null status marks success,
 * and an error carries a CallbackStatus or AppPluginError status model. Each test builds a fresh
 * PluginHost, so each one starts from a new activity and a newly set-up device.
 */
package cyrivia.plugin.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import inswave.cyrivia.view.core.CallbackStatus
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppPluginTest {
    private val host = PluginHost()

    /**
     * A non-null status fails with the whole Result in the message. A null Result means the call
     * never settled, and it fails on the !! instead.
     */
    private fun success(result: PluginHost.Result?): String {
        assertNull("expected a success, got $result", result!!.status)
        return result.message
    }

    @Test
    fun appVersionGivesTheManifestsVersion() {
        val payload = JSONObject(success(host.call("appVersion")))
        assertEquals("1.0", payload.getString("version"))
        assertEquals("1", payload.getString("versionCode"))
    }

    @Test
    fun checkDeviceTypeGivesPhone() {
        assertEquals("phone", JSONObject(success(host.call("checkDeviceType"))).getString("type"))
    }

    @Test
    fun screenOrientationSetsTheActivitysOrientation() {
        // Orientation 3 is expected to map to SENSOR_LANDSCAPE. Only this one value of the 0 to 3
        // range is checked here.
        success(host.call("screenOrientation", """{"orientation": 3}"""))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
    }

    @Test
    fun screenOrientationOutside0To3IsRejected() {
        val result = host.call("screenOrientation", """{"orientation": 9}""")!!
        assertEquals(CallbackStatus.INVALID_PARAM_TYPE.statusModel, result.status)
        // The rejected call must leave the orientation as a new activity has it, UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.requestedOrientation)
    }

    @Test
    fun aTouchUpOnTheMainWebViewReachesThePage() {
        success(host.call("setWebviewTouchListener"))
        // touch() dispatches a DOWN and then an UP. Once the listener is set, the page hears of it
        // through a javascript: URL loaded into the main web view.
        host.touch()
        assertEquals("javascript:\$h.app.onWebviewTouched();", shadowOf(host.mainWebView).lastLoadedUrl)
    }

    @Test
    fun screenCaptureGivesAJpegAndSavesItInAppFiles() {
        val payload = JSONObject(success(host.call("screenCapture", """{"allView": true, "quality": 50}""")))
        // The capture comes back as a JPEG data URL, and exactly one non-empty file is saved under
        // filesDir/ScreenCapture. The quality value is passed but its effect is not checked.
        assertTrue(payload.getString("imgBase64").startsWith("data:image/jpeg;base64,/9j/"))
        val saved = File(host.activity.filesDir, "ScreenCapture").listFiles()!!
        assertEquals(1, saved.size)
        assertTrue(saved[0].length() > 0)
    }

    @Test
    fun shareDataOpensAChooserForText() {
        success(host.call("shareData", """{"type": 0, "data": "some text", "title": "Share"}"""))
        val chooser = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real ACTION_SEND intent as its EXTRA_INTENT.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals("some text", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aSharedFileImageGoesThroughTheFileProvider() {
        val image = File(host.activity.filesDir, "photo.jpg").apply { writeText("jpeg") }
        success(host.call("shareData", """{"type": 1, "data": "file://${image.path}"}"""))
        @Suppress("DEPRECATION")
        val send = shadowOf(host.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals("cyrivia.plugin.app.provider", stream.authority)
    }

    @Test
    fun setupBrightnessScalesItForTheWindow() {
        success(host.call("setupBrightness", """{"brightness": 50}"""))
        // Brightness is a 0 to 100 percentage scaled to the window's 0.0 to 1.0 range, so 50
        // becomes 0.5.
        assertEquals(0.5f, host.activity.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun brightnessOutside0To100IsAnError() {
        val result = host.call("setupBrightness", """{"brightness": 101}""")!!
        // 101 is out of range. It is answered with UNKNOWN status rather than an invalid-parameter
        // status, and the message names the allowed range.
        assertEquals(CallbackStatus.UNKNOWN.statusModel, result.status)
        assertTrue(result.message.contains("0 ~ 100"))
    }

    @Test
    fun anUnknownActionIsNotDefined() {
        val result = host.call("noSuchAction")!!
        // The unknown action's name is echoed back after the "Request Action: " prefix.
        assertEquals(CallbackStatus.NOT_DEFINED_ACTION.statusModel, result.status)
        assertEquals("Request Action: noSuchAction", result.message)
    }
}
