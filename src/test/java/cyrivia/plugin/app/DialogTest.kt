/*
 * Tests checkAppInstalled, appReset and appFinish, the actions that may ask the user through an
 * AlertDialog before answering. When a dialog appears, call() returns null, because
 * PluginHost.settle stops as soon as a new dialog shows. The real answer then comes from press(),
 * which clicks a button and settles again. dialogMessage reads the text of the newest dialog.
 * notInstalled builds the expected APP_NOT_INSTALLED result by formatting that error's message
 * with the given reason.
 */
package cyrivia.plugin.app

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    private val host = PluginHost()

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    private fun notInstalled(reason: String) = PluginHost.Result(
        AppPluginError.APP_NOT_INSTALLED.statusModel, String.format(AppPluginError.APP_NOT_INSTALLED.errorMsg, reason))

    private fun checkMaps(gotoStore: Boolean) = host.call("checkAppInstalled",
        """{"packageName": "com.example.maps", "gotoStore": $gotoStore, "storeURL": "market://details?id=com.example.maps", "appName": "Maps"}""")

    @Test
    fun anInstalledAppIsASuccess() {
        // PluginHost installs INSTALLED_APP, so the call succeeds at once with an empty message
        // even though gotoStore is true.
        val result = host.call("checkAppInstalled", """{"packageName": "${PluginHost.INSTALLED_APP}", "gotoStore": true, "storeURL": "", "appName": "Notes"}""")
        assertEquals(PluginHost.Result(null, ""), result)
    }

    @Test
    fun aMissingAppWithoutTheStoreIsNotInstalled() {
        assertEquals(notInstalled("gotoStore option is false."), checkMaps(gotoStore = false))
    }

    @Test
    fun aMissingAppWithTheStoreAsksAndOkOpensTheStore() {
        // With gotoStore true, nothing is answered until the user chooses, so settle stops on the
        // new dialog and returns null.
        assertNull(checkMaps(gotoStore = true))
        assertEquals("Maps is not installed. Go to the store to install it?", dialogMessage())
        // OK still answers not-installed, with a reason saying the user will install it. It also
        // starts an ACTION_VIEW on storeURL.
        assertEquals(notInstalled("User will install the app."), host.press(DialogInterface.BUTTON_POSITIVE))
        val store = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.example.maps"), store.data)
    }

    @Test
    fun cancellingTheStoreDialogIsNotInstalled() {
        checkMaps(gotoStore = true)
        assertEquals(notInstalled("User cancels go to store."), host.press(DialogInterface.BUTTON_NEGATIVE))
        // Cancelling starts no activity at all.
        assertNull(shadowOf(host.activity).nextStartedActivity)
    }

    @Test
    fun appResetClearsEverythingAndFinishes() {
        val key = stringPreferencesKey("reset-key")
        // Seeds the same key in both data stores so the reset can be seen emptying each of them.
        runBlocking {
            host.plugin.appPluginDataStore.setData(key, "v")
            host.plugin.dataStoreRepo.setData(key, "v")
        }
        // popup true shows the default confirmation text, and the call settles on that dialog with
        // null.
        assertNull(host.call("appReset", """{"popup": true}"""))
        assertEquals("Reset the app? All of its data will be deleted.", dialogMessage())
        // OK is expected to finish the activity, clear the main web view's cache and clear the
        // app's user data through ActivityManager. It must also drop both stored values, which
        // then read back as the "gone" default.
        host.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(host.activity.isFinishing)
        assertTrue(shadowOf(host.mainWebView).wasClearCacheCalled())
        val activityManager = host.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared)
        runBlocking {
            assertEquals("gone", host.plugin.appPluginDataStore.getData(key, "gone"))
            assertEquals("gone", host.plugin.dataStoreRepo.getData(key, "gone"))
        }
    }

    @Test
    fun cancellingAppResetKeepsTheApp() {
        // A given message replaces the default dialog text.
        host.call("appReset", """{"popup": true, "message": "Sure?"}""")
        assertEquals("Sure?", dialogMessage())
        val result = host.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(PluginHost.Result(AppPluginError.APP_RESET_CANCEL.statusModel, AppPluginError.APP_RESET_CANCEL.errorMsg), result)
        assertFalse(host.activity.isFinishing)
    }

    @Test
    fun withoutArgumentsAppResetAndAppFinishTakeTheirDefaults() {
        // Empty argument text takes the defaults. appReset resets at once with no dialog and
        // finishes the activity. appFinish then answers success with an empty message.
        host.call("appReset", "")
        assertTrue(host.activity.isFinishing)
        assertEquals(PluginHost.Result(null, ""), host.call("appFinish", ""))
    }

    @Test
    fun appFinishAsksThenFinishes() {
        // With popup, appFinish asks first, and the success answer arrives only after OK.
        assertNull(host.call("appFinish", """{"popup": true}"""))
        assertEquals("Do you want to exit the app?", dialogMessage())
        assertEquals(PluginHost.Result(null, ""), host.press(DialogInterface.BUTTON_POSITIVE))
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun cancellingAppFinishKeepsTheApp() {
        host.call("appFinish", """{"popup": true}""")
        val result = host.press(DialogInterface.BUTTON_NEGATIVE)
        // Cancel answers APP_FINISH_CANCEL, and the activity keeps running.
        assertEquals(PluginHost.Result(AppPluginError.APP_FINISH_CANCEL.statusModel, AppPluginError.APP_FINISH_CANCEL.errorMsg), result)
        assertFalse(host.activity.isFinishing)
    }
}
