/*
 * Tests the startWebView action, which opens a second web view in container_start_web_view and
 * closes it in several ways. The view can be closed when its page finishes, by the host's back
 * press, by appFinish, or through the Compose path. open passes a URL, a header and the name of a
 * main-page function. On finish, that function is invoked on the main web view through a
 * javascript: URL with the sub view's data. The sub view is then destroyed, the container hidden
 * and its PluginData record removed. The Compose test changes global state, so it restores that
 * state in finally.
 */
package cyrivia.plugin.app

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import cyrivia.plugin.app.webview.WMSubBridge
import cyrivia.plugin.app.compose.StartWebView
import cyrivia.plugin.app.compose.isVisibleStartWebView
import cyrivia.plugin.app.compose.startWebViewModel
import inswave.cyrivia.config.PluginData
import inswave.cyrivia.config.PluginDataModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubWebViewTest {
    private val host = PluginHost()
    /**
     * A getter, so each read finds the container in the activity's current views.
     */
    private val container get() = host.activity.findViewById<View>(R.id.container_start_web_view)

    private fun open() = assertNull(host.call("startWebView",
        """{"url": "https://localhost/sub.html", "header": {"X-Key": "1"}, "closeCallback": "onSubClosed"}""")!!.status)

    @Test
    fun theSubWebViewOpensAndItsFinishReachesTheMainPageAndClosesIt() {
        open()
        val sub = shadowOf(host.subWebViews().single())
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals("https://localhost/sub.html", sub.lastLoadedUrl)
        assertEquals(mapOf("X-Key" to "1"), sub.lastAdditionalHttpHeaders)
        assertEquals(Color.WHITE, sub.backgroundColor)
        // Opening records AppPlugin's startWebView in PluginData, which is how the host's back
        // press reaches the plug-in.
        assertEquals(listOf(PluginDataModel("AppPlugin", "startWebView")), PluginData.attachedViewItem)

        host.subFinishes("""{"picked": "it's 100%"}""")
        assertEquals("javascript:onSubClosed(\"{\\\"picked\\\": \\\"it\\u0027s 100\\u0025\\\"}\");",
            shadowOf(host.mainWebView).lastLoadedUrl)
        assertTrue(host.subWebViews().isEmpty())
        assertTrue(sub.wasDestroyCalled())
        assertEquals(View.GONE, container.visibility)
        assertTrue(PluginData.attachedViewItem.isEmpty())
    }

    @Test
    fun aFinishWithoutDataHandsOnWhatThePageSetBefore() {
        open()
        (shadowOf(host.subWebViews().single()).getJavascriptInterface("subWebview") as WMSubBridge).setCallbackData("kept")
        host.subFinishes(null)
        assertEquals("javascript:onSubClosed(\"kept\");", shadowOf(host.mainWebView).lastLoadedUrl)
    }

    @Test
    fun theHostsBackPressRemovesTheSubWebView() {
        open()
        host.back()
        assertTrue(host.subWebViews().isEmpty())
        // Going back removes only the sub view and leaves the activity running.
        assertFalse(host.activity.isFinishing)
    }

    @Test
    fun appFinishWithASubWebViewOpenGoesBack() {
        open()
        // While a sub view is open, appFinish with popup false acts as a back press instead of
        // finishing.
        assertNull(host.call("appFinish", """{"popup": false}""")!!.status)
        assertTrue(host.subWebViews().isEmpty())
        assertFalse(host.activity.isFinishing)
    }

    @Test
    fun withComposeTheComposableShowsTheSubWebView() {
        // useComposeView is global, and the finally block resets it together with the Compose
        // state so that other tests start clean.
        AppPluginViewContainer.useComposeView = true
        try {
            val compose = ComposeView(host.activity).apply { setContent { StartWebView() } }
            host.activity.addContentView(compose, ViewGroup.LayoutParams(100, 100))
            open()
            val sub = AppPluginViewContainer.composeWebView!!
            // Walks up the parents to prove that the sub web view sits inside this ComposeView.
            assertSame(compose, generateSequence(sub.parent) { it.parent }.firstOrNull { it === compose })
            assertEquals("https://localhost/sub.html", shadowOf(sub).lastLoadedUrl)

            host.back()
            // Going back clears the visibility state that the composable reads, and destroys the
            // sub view.
            assertFalse(isVisibleStartWebView.value)
            assertTrue(shadowOf(sub).wasDestroyCalled())
        } finally {
            AppPluginViewContainer.useComposeView = false
            isVisibleStartWebView.value = false
            startWebViewModel.value = AppPlugin.StartWebView()
        }
    }
}
