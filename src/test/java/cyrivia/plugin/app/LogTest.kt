/*
 * Tests the log actions getLog, getLogMail, getLogUpload, clearLog and logPath. The device log is
 * the file named by LOGCAT_FILE, which PluginHost's ShadowLog stream writes, so the two lines
 * logged in init are what the tests look for. Type 0 is the whole log and type 1 only the web
 * console. Type 2 is the page logger's log, fetched by evaluating JavaScript on the main web view
 * and completed with pageAnswers. Upload tests point the plug-in at a local server through the
 * cyrivia.serverUrl system property. Downloads answers under MediaStore's authority when scoped
 * storage is tested.
 */
package cyrivia.plugin.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Log
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val host = PluginHost()
    /**
     * The file that the log actions read. Tests that clear it wait for its length to reach zero.
     */
    private val deviceLog = File(System.getenv("LOGCAT_FILE"))
    private val server = MockWebServer()

    /**
     * Runs after the property initializers, so host has already pointed ShadowLog at LOGCAT_FILE
     * and both lines land in the device log. One is an app line and the other is in the web
     * console's format.
     */
    init {
        Log.i("Page", "an app line")
        Log.i("chromium", "[INFO:CONSOLE(1)] \"a console line\"")
    }

    @After
    fun stopServer() {
        server.shutdown()
        // Clearing the property keeps later tests from uploading to a server that has been shut
        // down.
        System.clearProperty("cyrivia.serverUrl")
    }

    /**
     * Runs getLog and takes the "log" string from the JSON result. A null result fails on the !!.
     */
    private fun log(args: String) = JSONObject(host.call("getLog", args)!!.message).getString("log")

    /**
     * Polls every 10 ms for up to 5 seconds and then asserts once more. This covers effects that
     * may complete only after the result has come back.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(condition())
    }

    @Test
    fun getLogGivesTheDeviceHeaderAndTheWholeLog() {
        val log = log("""{"type": 0}""")
        // The result opens with a device-info banner, followed by lines such as Model, Package and
        // Version taken from the app.
        assertTrue(log.startsWith("------------------------ Device Info -----------------------\nModel : "))
        assertTrue(log.contains("Package : cyrivia.plugin.app\nVersion : 1.0\n"))
        assertTrue(log.contains("I/Page: an app line"))
        assertTrue(log.contains("a console line"))
    }

    @Test
    fun logType1KeepsOnlyTheWebConsole() {
        val log = log("""{"type": 1}""")
        // Type 1 keeps only the chromium console lines, in the device log's "I/tag: text" form.
        assertTrue(log.contains("I/chromium: [INFO:CONSOLE(1)] \"a console line\""))
        assertFalse(log.contains("an app line"))
    }

    @Test
    fun logType2TakesThePageLoggersLogWithoutQuotesAndWithLineBreaks() {
        // Type 2 waits for the page. The call settles with null once the main web view is asked to
        // evaluate the logger script.
        assertNull(host.call("getLog", """{"type": 2}"""))
        assertEquals("javascript:WebSquare.logger.getLog();", shadowOf(host.mainWebView).lastEvaluatedJavascript)
        // The page answers with a JSON string literal. The plug-in is expected to drop the quotes
        // and turn the escaped newline into a real line break after the header's dashes.
        val log = JSONObject(host.pageAnswers("\"first\\nsecond\"")!!.message).getString("log")
        assertTrue(log.endsWith("-----\nfirst\nsecond"))
    }

    @Test
    fun aCallThatWaitsForThePageIsAnsweredToItsOwnCaller() {
        // While getLog waits on the page, a second caller's checkDeviceType must be answered to
        // its own callback. The page's later answer must still go to the getLog caller.
        assertNull(host.call("getLog", """{"type": 2}"""))
        val other = mutableListOf<String>()
        host.plugin.execute("checkDeviceType", "{}", CallbackContext { _, message -> other.add(message) })
        val log = JSONObject(host.pageAnswers("\"page line\"")!!.message).getString("log")
        assertTrue(log.endsWith("-----\npage line"))
        assertEquals(listOf("""{"type":"phone"}"""), other)
    }

    @Test
    fun anUnknownLogTypeIsAnInvalidParamType() {
        val result = host.call("getLog", """{"type": 3}""")!!
        // Only types 0 to 2 are known, so 3 is refused with the text "Log Type Invalid".
        assertEquals(PluginHost.Result(CallbackStatus.INVALID_PARAM_TYPE.statusModel, "Log Type Invalid"), result)
    }

    @Test
    fun outsideDebugModeTheLogIsRefused() {
        val app = host.activity.application.applicationInfo
        // Clears the FLAG_DEBUGGABLE that PluginHost sets, so each of the five log actions must
        // answer NOT_DEBUG_MODE.
        app.flags = app.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val expected = PluginHost.Result(AppPluginError.NOT_DEBUG_MODE.statusModel, AppPluginError.NOT_DEBUG_MODE.errorMsg)
        for (action in listOf("getLog", "getLogMail", "getLogUpload", "clearLog", "logPath")) {
            assertEquals(action, expected, host.call(action))
        }
    }

    @Test
    fun getLogMailSendsTheLogAsTextThenClearsIt() {
        val result = host.call("getLogMail", """{"type": 0, "subject": "Log", "to": ["dev@example.com"]}""")!!
        assertNull(result.status)
        @Suppress("DEPRECATION")
        val mail = shadowOf(host.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        assertEquals(listOf("dev@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Log", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("an app line"))
        // After sending, the device log is expected to be emptied, and this may finish after the
        // result.
        waitUntil { deviceLog.length() == 0L }
    }

    @Test
    fun getLogMailCanAttachTheLogThroughTheFileProvider() {
        // isAttachFile writes the log into externalCacheDir under fileName and attaches it as a
        // FileProvider content URI.
        assertNull(host.call("getLogMail", """{"type": 0, "isAttachFile": true, "fileName": "mail.txt"}""")!!.status)
        @Suppress("DEPRECATION")
        val mail = shadowOf(host.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val attachment = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("cyrivia.plugin.app.provider", attachment.authority)
        assertTrue(File(host.activity.externalCacheDir, "mail.txt").readText().contains("an app line"))
        // Attaching without a fileName is an INVALID_PARAM.
        assertEquals(CallbackStatus.INVALID_PARAM.statusModel, host.call("getLogMail", """{"isAttachFile": true}""")!!.status)
    }

    @Test
    fun getLogUploadPostsTheLogFileToTheServer() {
        server.enqueue(MockResponse().setResponseCode(200))
        // The plug-in joins the server URL with uploadUrl, so ".../api" and "/logs/upload" give
        // the request path /api/logs/upload.
        System.setProperty("cyrivia.serverUrl", server.url("/api").toString())
        val result = host.call("getLogUpload", """{"type": 0, "fileName": "up.txt", "uploadUrl": "/logs/upload"}""")!!
        // Success reports the file name behind an "upload Success_" prefix.
        assertEquals(PluginHost.Result(null, """{"uploadFileName":"upload Success_up.txt"}"""), result)
        val request = server.takeRequest()
        assertEquals("/api/logs/upload", request.path)
        val body = request.body.readUtf8()
        // The log goes as a multipart part named "file" carrying fileName. The temporary copy in
        // externalCacheDir is deleted afterwards.
        assertTrue(body.contains("name=\"file\"; filename=\"up.txt\""))
        assertTrue(body.contains("an app line"))
        assertFalse(File(host.activity.externalCacheDir, "up.txt").exists())
    }

    @Test
    fun anHttpErrorFromTheServerIsANetworkResponseErrorAndTheFileIsRemoved() {
        server.enqueue(MockResponse().setResponseCode(500))
        System.setProperty("cyrivia.serverUrl", server.url("/").toString())
        val result = host.call("getLogUpload", """{"type": 0, "fileName": "failed.txt", "uploadUrl": "upload"}""")!!
        assertEquals(CallbackStatus.NETWORK_RESPONSE_ERROR.statusModel, result.status)
        // A 500 reply maps to NETWORK_RESPONSE_ERROR with the code in the message. The file is
        // removed on failure too.
        assertTrue(result.message.startsWith("Network Error. code = 500, message = "))
        assertFalse(File(host.activity.externalCacheDir, "failed.txt").exists())
    }

    @Test
    fun anUploadWithoutFileNameOrUrlIsAnInvalidParam() {
        // fileName and uploadUrl are each required, and a missing one gives INVALID_PARAM.
        assertEquals(CallbackStatus.INVALID_PARAM.statusModel, host.call("getLogUpload", """{"uploadUrl": "upload"}""")!!.status)
        assertEquals(CallbackStatus.INVALID_PARAM.statusModel, host.call("getLogUpload", """{"fileName": "x.txt"}""")!!.status)
    }

    @Test
    fun clearLogEmptiesTheDeviceLog() {
        // clearLog answers success with an empty message, and the truncation is then waited for.
        assertEquals(PluginHost.Result(null, ""), host.call("clearLog"))
        waitUntil { deviceLog.length() == 0L }
    }

    @Test
    fun logPathWritesTheLogIntoDownloads() {
        val path = JSONObject(host.call("logPath", """{"type": 0, "fileName": "app-log.txt"}""")!!.message).getString("logPath")
        // With the legacy storage that PluginHost sets, the file goes straight into the public
        // Download folder under the given name.
        assertTrue(path.endsWith("/Download/app-log.txt"))
        assertTrue(File(path).readText().contains("an app line"))
    }

    @Test
    fun logPathType2WritesThePageLoggersLog() {
        // Type 2 waits for the page before writing the file, so the call itself settles with null.
        assertNull(host.call("logPath", """{"type": 2, "fileName": "page-log.txt"}"""))
        val path = JSONObject(host.pageAnswers("\"from the page\"")!!.message).getString("logPath")
        assertTrue(File(path).readText().endsWith("-----\nfrom the page"))
    }

    /** The device's Downloads as MediaStore keeps them: a display name that is taken gets a number. */
    class Downloads : ContentProvider() {
        /**
         * Display names in insert order. An item's id is its 1-based position in this list, which
         * name() turns back into an index.
         */
        private val names = mutableListOf<String>()

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val wanted = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            var name = wanted
            var number = 0
            // A taken name gets " (n)" before its extension, counting up until free, so "same.txt"
            // then "same (1).txt" then "same (2).txt".
            while (name in names) name = "${wanted.substringBeforeLast('.')} (${++number}).${wanted.substringAfterLast('.')}"
            names.add(name)
            // The id is the new list size, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, names.size.toLong())
        }

        private fun name(uri: Uri) = names[ContentUris.parseId(uri).toInt() - 1]

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(name(uri))) }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, name(uri)), ParcelFileDescriptor.parseMode(mode))

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun withScopedStorageLogPathNamesTheFileThatDownloadsKeeps() {
        // Turns legacy storage off so logPath must go through MediaStore, answered here by
        // Downloads under MediaStore.AUTHORITY.
        ShadowEnvironment.setIsExternalStorageLegacy(false)
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        fun path() = JSONObject(host.call("logPath", """{"type": 0, "fileName": "same.txt"}""")!!.message).getString("logPath")
        assertEquals("/storage/emulated/0/Download/same.txt", path())
        // The second call with the same name gets the numbered name. The returned path reports it
        // under the Download folder.
        assertEquals("/storage/emulated/0/Download/same (1).txt", path())
        assertTrue(File(host.activity.cacheDir, "same (1).txt").readText().contains("an app line"))
    }

    @Test
    fun aFileNameOutsideItsFolderIsRefused() {
        // "../x" would leave the target folder, so it is refused as "File Name Invalid".
        // getLogMail checks its attachment name the same way.
        val result = host.call("logPath", """{"type": 0, "fileName": "../x"}""")!!
        assertEquals(PluginHost.Result(CallbackStatus.INVALID_PARAM_TYPE.statusModel, "File Name Invalid"), result)
        assertEquals(CallbackStatus.INVALID_PARAM_TYPE.statusModel,
            host.call("getLogMail", """{"isAttachFile": true, "fileName": "../y"}""")!!.status)
    }
}
