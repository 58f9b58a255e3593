package cyrivia.plugin.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import cyrivia.plugin.app.webview.WMSubBridge
import inswave.cyrivia.config.PluginData
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatusModel
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part, for the example host and the tests alike: a device set up as a phone would be,
 * the host activity with AppPlugin in it, and each result that a call hands back.
 */
class PluginHost(
    ttsLocales: List<Locale> = TTS_LOCALES,
    speechService: Boolean = true
) {
    /**
     * A null status means success.
     */
    data class Result(val status: CallbackStatusModel?, val message: String)

    /**
     * Copy-on-write so that results added from the plug-in's coroutine threads can be read while
     * settle polls.
     */
    val results = CopyOnWriteArrayList<Result>()
    /**
     * Every call made through this host reports into results.
     */
    val callback = CallbackContext { status, message -> results.add(Result(status, message)) }
    val activity: HostActivity
    val plugin: AppPlugin get() = activity.plugin
    val mainWebView: WebView get() = activity.mainWebView

    init {
        // the app's own android.util.Log lines are the device log that the logcat stand-in reads
        ShadowLog.stream = PrintStream(FileOutputStream(System.getenv("LOGCAT_FILE")), true)
        val app = RuntimeEnvironment.getApplication()
        // a debug build of the app, which the log jobs need
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // legacy external storage: logPath writes into the public Download folder
        ShadowEnvironment.setIsExternalStorageLegacy(true)
        // The locales that TextToSpeech reports as available.
        ttsLocales.forEach { ShadowTextToSpeech.addLanguageAvailability(it) }
        val packages = shadowOf(app.packageManager)
        // Without this no recognition service resolves, and speech recognition is unavailable.
        if (speechService) {
            packages.addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" }
            })
        }
        // The only other installed package, so every other package name counts as not installed.
        packages.installPackage(PackageInfo().apply { packageName = INSTALLED_APP })
        // each test is a new device, but FileProvider keeps the folders of the one before
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // These static lists outlive a test in the same process, so each host starts them empty.
        PluginData.attachedViewItem.clear()
        AppPlugin.startWebViewIds.clear()
        // setup() runs create, start and resume, so onCreate has already initialised the plug-in.
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /** One call from the page, run until it settles. */
    fun call(action: String, rawArgs: String = "{}", timeoutMs: Long = 5000): Result? =
        settle(timeoutMs) { plugin.execute(action, rawArgs, callback) }

    /**
     * Takes the step, then runs the main looper and lets the plug-in's coroutines work until a
     * result comes back, a dialog shows, a permission is asked for, the main page is asked for a
     * value or the activity finishes; null when none does in time.
     */
    fun settle(timeoutMs: Long = 5000, step: () -> Unit): Result? {
        // What the step is compared against: settle stops on any change from these values.
        val before = results.size
        val dialog = ShadowDialog.getLatestDialog()
        val permission = shadowOf(activity).lastRequestedPermission
        val pageAsked = shadowOf(mainWebView).lastEvaluatedJavascriptCallback
        step()
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // the main looper's clock moves with real time, so that delays on it run out too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Returns the first result this step added, even when more follow.
            if (results.size > before) return results[before]
            val asking = shadowOf(mainWebView).lastEvaluatedJavascriptCallback
            if (ShadowDialog.getLatestDialog() !== dialog || activity.isFinishing ||
                shadowOf(activity).lastRequestedPermission !== permission ||
                (asking != null && asking !== pageAsked) || System.currentTimeMillis() > end
            ) return null
            // A real sleep lets background threads move on between looper runs.
            Thread.sleep(10)
        }
    }

    /**
     * Throws if the latest dialog is not an AlertDialog.
     */
    fun press(button: Int): Result? = settle {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    /**
     * A shorter wait, since back may end with no result or dialog at all.
     */
    @Suppress("DEPRECATION")
    fun back(): Result? = settle(1000) { activity.onBackPressed() }

    fun touch() = settle(200) {
        // Down and up at the same time and point (10, 10): a tap.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            mainWebView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10f, 10f, 0))
        }
    }

    /**
     * Answers the plug-in's pending permission request as the user would. Android hands the answer
     * back as the result of the request's activity, which also lets the activity take a new request.
     */
    fun answerPermission(granted: Boolean, timeoutMs: Long = 5000): Result? {
        // Throws when nothing has been requested.
        val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // Grants at the application too, so later permission checks see the grant.
        if (granted) shadowOf(activity.application).grantPermissions(*permissions)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answers = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { answer })
        return settle(timeoutMs) {
            // Delivered as the result of the request's own intent, as Android does.
            shadowOf(activity).receiveResult(activity.packageManager.buildRequestPermissionsIntent(permissions),
                Activity.RESULT_OK, answers)
        }
    }

    /** The TextToSpeech engine that the last call made finishes starting up. */
    fun ttsReady() {
        // Only the newest engine is told it is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** The device's speech recogniser hears the words. */
    fun say(words: String): Result? = settle {
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // End of speech comes before the results, in the order the device reports them.
        recognizer.triggerOnEndOfSpeech()
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words))
        })
    }

    /** The main page answers the plug-in's last JavaScript evaluation. */
    fun pageAnswers(value: String): Result? = settle {
        // Throws if the plug-in has evaluated nothing with a callback.
        shadowOf(mainWebView).lastEvaluatedJavascriptCallback.onReceiveValue(value)
    }

    fun subWebViews(): List<WebView> {
        val container = activity.findViewById<FrameLayout>(R.id.container_start_web_view)
        // Every child is taken as a WebView, in the order they were added.
        return (0 until container.childCount).map { container.getChildAt(it) as WebView }
    }

    /** The page in the open sub web view calls subWebview.finish(data). */
    fun subFinishes(data: String?) = settle(500) {
        (shadowOf(subWebViews().last()).getJavascriptInterface("subWebview") as WMSubBridge).finish(data)
    }

    companion object {
        const val INSTALLED_APP = "com.example.notes"
        val TTS_LOCALES = listOf(Locale.KOREA, Locale.US, Locale.JAPAN, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE)
    }
}
