/*
 * Bridges actions requested from the web page to native Android features: preferences, app version
 * and device type, orientation, extra web views, screen capture, text-to-speech, speech-to-text,
 * installed-app checks, sharing, app reset and finish, debug logs and brightness. execute stores
 * the latest action, raw JSON arguments and callback, then dispatches on the action string. Most
 * branches parse the arguments with Gson and launch work in the plugin coroutine scope, with
 * failures routed to handleException. Permission-gated branches request permissions and stop;
 * onRequestPermissionResult replays the stored action once every permission is granted. Lifecycle
 * callbacks release the speech engines, and back presses remove the most recently attached extra
 * web view.
 */
package cyrivia.plugin.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import inswave.cyrivia.base.datastore.DataStoreRepository
import inswave.cyrivia.base.datastore.appPluginDatastore
import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.config.PluginData
import inswave.cyrivia.config.PluginDataModel
import inswave.cyrivia.extension.launchSafety
import inswave.cyrivia.utils.CommonUtils
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.PermissionHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import cyrivia.plugin.app.applog.AppLogFactory
import cyrivia.plugin.app.applog.AppLogMailModel
import cyrivia.plugin.app.applog.AppLogModel
import cyrivia.plugin.app.applog.AppLogPathModel
import cyrivia.plugin.app.applog.AppLogRepository
import cyrivia.plugin.app.applog.AppLogType
import cyrivia.plugin.app.applog.AppLogUploadModel
import cyrivia.plugin.app.compose.isVisibleStartWebView
import cyrivia.plugin.app.retrofit.AppRetrofitModule
import cyrivia.plugin.app.stt.STTFactory
import cyrivia.plugin.app.stt.STTRepository
import cyrivia.plugin.app.tts.TTSFactory
import cyrivia.plugin.app.tts.TTSRepository
import cyrivia.plugin.app.utils.ImageUtils

class AppPlugin : CyriViaPlugin() {
    /**
     * Callback of the most recent execute call. handleException defaults to it and the permission
     * replay reuses it, so each new call replaces the target for those paths.
     */
    internal var callbackContext: CallbackContext? = null
    /**
     * Holds the extra web views when the Compose view is not used. removeLastAttachedView pops its
     * last child and hides it once no tracked ids remain.
     */
    internal var startWebViewContainer: FrameLayout? = null
    /**
     * Assigned in pluginInitialize, so the preference and reset actions depend on initialization
     * having run first.
     */
    internal lateinit var appPluginDataStore: DataStoreRepository
    /**
     * Created on first access, so pluginActivity is only read when a log action actually needs the
     * repository.
     */
    internal val appLogRepo: AppLogRepository by lazy { AppLogFactory(pluginActivity, AppRetrofitModule()) }
    internal val ttsRepo: TTSRepository by lazy { TTSFactory(pluginActivity) }
    /**
     * Replaced on every speakTTS call. It is stopped in onStop and shut down in onDestroy.
     */
    internal var mTts: TextToSpeech? = null
    private val sttRepository: STTRepository by lazy { STTFactory(pluginActivity, cyriViaScope) }

    /**
     * The last action and its raw argument string, kept so a permission grant can run execute
     * again with the same input.
     */
    private var currentAction: String? = null
    private var rawArgs: String? = null

    /**
     * Needed only below Android 10; checkAppLogPermission skips them from that version on.
     */
    private val usesAppLogPermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val usesSpeechToTextPermissions = arrayOf(Manifest.permission.RECORD_AUDIO)

    /**
     * plugin lifecycle - initialize
     **/
    override fun pluginInitialize() {
        super.pluginInitialize()
        // Built from the application context rather than the activity context.
        appPluginDataStore = DataStoreRepository(pluginContext.applicationContext.appPluginDatastore)
        // Starts a single collection of speech engine state events for the lifetime of the plugin.
        setSpeechToTextEventListener()
    }

    /**
     * main plugin-caller
     **/
    @SuppressLint("ClickableViewAccessibility", "SourceLockedOrientationActivity")
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        // Stored before dispatching, so handleException's default callback and the permission
        // replay both refer to this call.
        this.callbackContext = callbackContext
        currentAction = action
        this.rawArgs = rawArgs

        // Any unmatched action reaches the else branch, which reports NOT_DEFINED_ACTION together
        // with the requested action name.
        when (action) {
            "setPreference" -> cyriViaScope.launchSafety(block = {
                setPreferenceAction(this@AppPlugin, rawArgs, callbackContext)
            }) { handleException(it, callbackContext) }
            "getPreference" -> cyriViaScope.launchSafety(block = {
                getPreferenceAction(this@AppPlugin, rawArgs, callbackContext)
            }) { handleException(it, callbackContext) }
            "removePreference" -> cyriViaScope.launchSafety(block = {
                removePreferenceAction(this@AppPlugin, rawArgs, callbackContext)
            }) { handleException(it, callbackContext) }
            "appVersion" -> appVersion()
            "checkDeviceType" -> {
                val jsonObject = JSONObject().apply {
                    put("type", CommonUtils.getDeviceType())
                }
                callbackContext.success(jsonObject)
            }
            "screenOrientation" -> cyriViaScope.launchSafety(Dispatchers.Default, {
                setScreenOrientationAction(this@AppPlugin, rawArgs, callbackContext)
            }) { handleException(it, callbackContext) }
            "startWebView" -> {
                // Parsed outside the launch, so malformed JSON throws out of execute itself rather
                // than reaching the launchSafety error handler.
                val startWebViewParam = Gson().fromJson(rawArgs, StartWebView::class.java)
                cyriViaScope.launchSafety(block = {
                    startWebView(startWebViewParam, this@AppPlugin, callbackContext)
                }) { handleException(it, callbackContext) }
            }
            "screenCapture" -> {
                val data = Gson().fromJson(rawArgs, ScreenCapture::class.java)
                // Missing values fall back to allView false, quality 70 and saveAlbum false. For
                // example, arguments {"quality":50} give (false, 50, false).
                screenCapture(data.allView ?: false, data.quality ?: 70, data.saveAlbum ?: false, callbackContext)
            }
            "speakTTS" -> {
                // The engine's init listener sets this flag. executeSpeakTts receives it as a
                // lambda, so it reads the current value instead of the false that held when the
                // call was made.
                var isTtsEngineInitialized = false
                // Shuts down the previous engine first, so at most one engine is held at a time.
                mTts?.shutdown()
                mTts = TextToSpeech(pluginActivity) { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        isTtsEngineInitialized = true
                    }
                }
                cyriViaScope.launchSafety(Dispatchers.IO, {
                    executeSpeakTts(rawArgs, { isTtsEngineInitialized }, this@AppPlugin, callbackContext)
                }) { handleException(it, callbackContext) }
            }
            "startSpeechToText" -> cyriViaScope.launchSafety(block = {
                if (SpeechRecognizer.isRecognitionAvailable(pluginContext)) {
                    // If the microphone permission is missing, the check starts a request and
                    // nothing is collected now. onRequestPermissionResult repeats this action
                    // after the permission is granted.
                    if (checkSpeechToTextPermission()) {
                        // Recognition results flow into a collector bound to this call's callback.
                        sttRepository.start().collect(SpeechToTextResultCollector(this@AppPlugin, callbackContext))
                    }
                } else {
                    throw AppPluginException(pluginError = AppPluginError.UNSUPPORTED_STT_ON_DEVICE)
                }
            }) { handleException(it, callbackContext) }
            "stopSpeechToText" -> cyriViaScope.launchSafety(block = {
                if (SpeechRecognizer.isRecognitionAvailable(pluginContext)) {
                    if (checkSpeechToTextPermission()) {
                        // Stopping goes through the same availability and permission gates as
                        // starting, and its results also reach this call's callback.
                        sttRepository.stop().collect(SpeechToTextResultCollector(this@AppPlugin, callbackContext))
                    }
                } else {
                    throw AppPluginException(pluginError = AppPluginError.UNSUPPORTED_STT_ON_DEVICE)
                }
            }) { handleException(it, callbackContext) }
            "checkAppInstalled" -> {
                val data = Gson().fromJson(rawArgs, CheckAppInstalled::class.java)
                val pm = pluginActivity.packageManager
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // which becomes false here.
                val isExist = try {
                    pm.getPackageInfo(data.packageName, PackageManager.GET_ACTIVITIES)
                    true
                } catch (e: NameNotFoundException) { false }

                // executeStoreAction receives both whether the app is present and the parsed
                // arguments.
                cyriViaScope.launchSafety(block = {
                    executeStoreAction(isExist, data, callbackContext)
                }) { handleException(it, callbackContext) }
            }
            "shareData" -> {
                val data = Gson().fromJson(rawArgs, ShareData::class.java)
                // Missing fields default to an empty title, type 0 (text) and empty data.
                val title = data.title ?: ""
                val type = data.type ?: 0
                val mediaData = data.data ?: ""

                val intent = Intent(Intent.ACTION_SEND)

                // Type 0 shares text and type 1 shares an image. Any other value sends an
                // ACTION_SEND with no MIME type and no extras.
                when (type) {
                    0 -> {
                        // text share
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_SUBJECT, title)
                        intent.putExtra(Intent.EXTRA_TEXT, mediaData)
                    }
                    1 -> {
                        // image share
                        intent.type = "image/jpg"

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (mediaData.startsWith("file://")) {
                                val path = Uri.parse(mediaData).path
                                val authority =
                                    pluginActivity.applicationContext.packageName + ".provider"
                                val photoURI =
                                    FileProvider.getUriForFile(
                                        pluginActivity,
                                        authority,
                                        File(path!!)
                                    )
                                intent.putExtra(Intent.EXTRA_STREAM, photoURI)
                            } else {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaData))
                            }
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mediaData))
                        }
                    }
                    else -> {
                        // do nothing
                    }
                }

                // The chooser opens for every type. Success is reported as soon as it is launched,
                // not when the share completes.
                pluginActivity.startActivity(Intent.createChooser(intent, title))
                callbackContext.success()
            }
            "appReset" -> {
                // The result is treated as nullable because Gson can return null, for example for
                // empty input. That case falls back to the default message and no popup.
                val data = Gson().fromJson(rawArgs, AppManage::class.java)
                val message = data?.message
                    ?: pluginActivity.resources.getString(getResourceID("app_init", "string"))

                // The dialog is shown only when popup is explicitly true. Otherwise the reset
                // starts immediately.
                if (data?.popup == true) {
                    // The dialog is built and shown on the UI thread because execute may be called
                    // from another thread.
                    pluginActivity.runOnUiThread {
                        MaterialAlertDialogBuilder(pluginActivity).apply {
                            setTitle("")
                            setMessage(message)
                            setPositiveButton(android.R.string.ok) { _, _ ->
                                appReset(callbackContext)
                            }
                            // Cancelling reports APP_RESET_CANCEL as an error, so the page can
                            // tell a declined reset from a failed one.
                            setNegativeButton(android.R.string.cancel) { _, _ ->
                                handleException(
                                    AppPluginException(
                                        pluginError = AppPluginError.APP_RESET_CANCEL,
                                        message = AppPluginError.APP_RESET_CANCEL.errorMsg
                                    ), callbackContext
                                )
                            }
                            // Not cancelable, so the user must press OK or Cancel to dismiss it.
                            setCancelable(false)
                        }.show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
                    }
                } else {
                    appReset(callbackContext)
                }
            }
            "appFinish" -> {
                // Unlike most branches, a parse failure here is caught and reported as
                // JSON_PARSING_FAILED.
                runCatching {
                    Gson().fromJson(rawArgs, AppManage::class.java)
                }.onSuccess { data ->
                    val message = data?.message
                        ?: pluginActivity.resources.getString(getResourceID("exit_or_not", "string"))
                    // cancelButton defaults to true when missing. popup defaults to false at the
                    // call below.
                    val cancelButton = data?.cancelButton ?: true

                    appFinish(message, data?.popup ?: false, cancelButton, callbackContext)
                }.onFailure {
                    callbackContext.error(CallbackStatus.JSON_PARSING_FAILED)
                }
            }
            "getLog" -> {
                try {
                    // Log actions work only in debug mode. The exception thrown here is caught
                    // below and reported through the callback field set at the start of this call.
                    if (!CommonUtils.isDebugMode()) {
                        throw AppPluginException(
                            pluginError = AppPluginError.NOT_DEBUG_MODE,
                            message = AppPluginError.NOT_DEBUG_MODE.errorMsg
                        )
                    }

                    val data = Gson().fromJson(rawArgs, AppLogModel::class.java)
                    val type = data.type ?: 0

                    // When type equals the ordinal of the web-side log type, the page's own log is
                    // fetched first with WS_LOG_SCRIPT and passed as preLog. Every other type uses
                    // an empty preLog.
                    if (AppLogType.TYPE_WEB_SQUARE.ordinal == type) {
                        // has diff by webview
                        cyriViaScope.launchSafety(block = {
                            webView.evaluateJavascript(Action.WS_LOG_SCRIPT) { log ->
                                getAppLog(type, log ?: "", callbackContext)
                            }
                        }) { }
                    } else {
                        getAppLog(type, "", callbackContext)
                    }
                } catch (e: Exception) {
                    handleException(e)
                }
            }
            "getLogMail" -> {
                try {
                    if (!CommonUtils.isDebugMode()) {
                        throw AppPluginException(
                            pluginError = AppPluginError.NOT_DEBUG_MODE,
                            message = AppPluginError.NOT_DEBUG_MODE.errorMsg
                        )
                    }
                    val data = Gson().fromJson(rawArgs, AppLogMailModel::class.java)
                    val isAttachFile = data.isAttachFile ?: false

                    // Attaching a file requires a fileName. TextUtils.isEmpty treats null and ""
                    // alike.
                    if (isAttachFile && TextUtils.isEmpty(data.fileName)) {
                        throw AppPluginException(CallbackStatus.INVALID_PARAM)
                    }

                    val type = data.type ?: 0

                    // Same split as getLog: the web-side log type reads the page log before the
                    // mail is built.
                    if (AppLogType.TYPE_WEB_SQUARE.ordinal == type) {
                        // has diff by webview
                        cyriViaScope.launch {
                            webView.evaluateJavascript(Action.WS_LOG_SCRIPT) { log ->
                                getAppLogMail(type, log ?: "", isAttachFile, data, callbackContext)
                            }
                        }
                    } else {
                        getAppLogMail(type, "", isAttachFile, data, callbackContext)
                    }
                } catch (e: Exception) {
                    handleException(e)
                }
            }
            "getLogUpload" -> {
                try {
                    if (!CommonUtils.isDebugMode()) {
                        throw AppPluginException(
                            pluginError = AppPluginError.NOT_DEBUG_MODE,
                            message = AppPluginError.NOT_DEBUG_MODE.errorMsg
                        )
                    }

                    val data = Gson().fromJson(rawArgs, AppLogUploadModel::class.java)

                    // Both fileName and uploadUrl are checked before use, which is what allows the
                    // !! on them further down.
                    if (TextUtils.isEmpty(data.fileName)) {
                        throw AppPluginException(CallbackStatus.INVALID_PARAM)
                    }

                    if (TextUtils.isEmpty(data.uploadUrl)) {
                        throw AppPluginException(CallbackStatus.INVALID_PARAM)
                    }

                    val type = data.type ?: 0

                    if (AppLogType.TYPE_WEB_SQUARE.ordinal == type) {
                        // has diff by webview
                        cyriViaScope.launch {
                            webView.evaluateJavascript(Action.WS_LOG_SCRIPT) { log ->
                                getAppLogUpload(
                                    type,
                                    log ?: "",
                                    data.uploadUrl!!,
                                    data.fileName!!,
                                    callbackContext
                                )
                            }
                        }
                    } else {
                        getAppLogUpload(
                            type,
                            "",
                            data.uploadUrl!!,
                            data.fileName!!,
                            callbackContext
                        )
                    }
                } catch (e: Exception) {
                    handleException(e)
                }
            }
            "clearLog" -> cyriViaScope.launchSafety(block = {
                if (!CommonUtils.isDebugMode()) {
                    throw AppPluginException(
                        pluginError = AppPluginError.NOT_DEBUG_MODE,
                        message = AppPluginError.NOT_DEBUG_MODE.errorMsg
                    )
                }

                appLogRepo.clearLog {
                    // Success is reported only from clearLog's completion callback.
                    callbackContext.success()
                }
            }) { handleException(it, callbackContext) }
            "logPath" -> {
                cyriViaScope.launchSafety(Dispatchers.IO, {
                    // The permission check comes before the debug check. On older Android without
                    // storage permission nothing else runs until the replay.
                    if (checkAppLogPermission()) {
                        if (!CommonUtils.isDebugMode()) {
                            throw AppPluginException(
                                pluginError = AppPluginError.NOT_DEBUG_MODE,
                                message = AppPluginError.NOT_DEBUG_MODE.errorMsg
                            )
                        }

                        val data = Gson().fromJson(rawArgs, AppLogPathModel::class.java)
                        if (TextUtils.isEmpty(data.fileName)) {
                            throw AppPluginException(CallbackStatus.INVALID_PARAM)
                        }

                        val type = data.type ?: 0

                        if (AppLogType.TYPE_WEB_SQUARE.ordinal == type) {
                            // Web Square differentiation
                            launch(Dispatchers.Main) { logPathAction(this@AppPlugin, type, data, callbackContext) }
                        } else {
                            getLogPath(type, "", data.fileName!!, callbackContext)
                        }
                    }
                }) { handleException(it, callbackContext) }
            }
            "setupBrightness" -> { setupBrightness(callbackContext) }
            "setWebviewTouchListener" -> {
                // Returning false leaves the event unconsumed, so the web view still handles its
                // own touches. Only ACTION_UP triggers the page hook.
                webView.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        // Loading a javascript: URL runs the script in the current page instead of
                        // navigating away.
                        webView.loadUrl("javascript:\$h.app.onWebviewTouched();")
                    }
                    false
                }
                callbackContext.success()
            }
            else -> handleException(AppPluginException(callbackStatus = CallbackStatus.NOT_DEFINED_ACTION,
                message = "Request Action: $action")
            )
        }
        return true
    }

    private fun setupBrightness(callbackContext: CallbackContext) {
        // Reads the rawArgs field set by execute rather than taking it as a parameter.
        runCatching {
            Gson().fromJson(rawArgs, BrightnessModel::class.java)
        }.onSuccess { model ->
            cyriViaScope.launchSafety(Dispatchers.IO, { BrightnessUpdate(model, this@AppPlugin, callbackContext).run() }) {
                handleException(
                    AppPluginException(
                        CallbackStatus.EXCEPTION,
                        message = it.message ?: "Exception (Reason = $it)"
                    ), callbackContext
                )
            }
        }.onFailure {
            callbackContext.error(CallbackStatus.JSON_PARSING_FAILED)
        }
    }

    private fun setSpeechToTextEventListener() {
        // flowWithLifecycle collects only while the activity is at least STARTED. It cancels
        // collection below that state and restarts it when the activity returns.
        cyriViaScope.launchSafety(block = {
            sttRepository.engineStateListener()
                .flowWithLifecycle(pluginActivity.lifecycle, Lifecycle.State.STARTED)
                .collect(SpeechToTextEventCollector(this@AppPlugin))
        }) { handleException(it) }
    }

    internal fun evaluateSpeechToText(jsonObj: JSONObject) {
        // The JSONObject's string form is inserted as a JavaScript object literal. For example,
        // {"a":1} becomes $h.app.onSpeechToTextEventChanged({"a":1});
        pluginWebView.evaluateJavascript("\$h.app.onSpeechToTextEventChanged($jsonObj);", null)
    }

    private fun getAppLog(type: Int, preLog: String, callbackContext: CallbackContext) {
        // Reads the log on the IO dispatcher and returns it under the key "log".
        cyriViaScope.launchSafety(Dispatchers.IO, {
            val log = appLogRepo.getLog(type, preLog)
            callbackContext.success(JSONObject().put("log", log))
        }) { handleException(it, callbackContext) }
    }

    private fun getAppLogUpload(type: Int, preLog: String, uploadUrl: String, fileName: String, callbackContext: CallbackContext) {
        cyriViaScope.launchSafety(Dispatchers.IO, {
            // Results arrive through AppPluginGetAppLogUpload, which wraps this call's callback.
            appLogRepo.getLogUpload(type, preLog, uploadUrl, fileName, pluginActivity, AppPluginGetAppLogUpload(callbackContext))
        }) { handleException(it, callbackContext) }
    }

    /**
     * Internal so logPathAction can call it after obtaining the page log. The path is returned
     * under "logPath".
     */
    internal fun getLogPath(type: Int, preLog: String, fileName: String, callbackContext: CallbackContext) {
        cyriViaScope.launchSafety(Dispatchers.IO, {
            val logPath = appLogRepo.getLogPath(type, preLog, fileName)
            callbackContext.success(JSONObject().put("logPath", logPath))
        }) { handleException(it, callbackContext) }
    }

    private fun getAppLogMail(type: Int, preLog: String, isAttachFile: Boolean, data: AppLogMailModel, callbackContext: CallbackContext) {
        cyriViaScope.launchSafety(Dispatchers.IO, {
            // Null fileName and subject become empty strings, while to, cc and bcc are passed
            // through unchanged. The listener also receives this coroutine's scope.
            appLogRepo.getLogMail(
                type,
                preLog,
                isAttachFile,
                data.fileName ?: "",
                data.subject ?: "",
                data.to,
                data.cc,
                data.bcc,
                AppPluginGetAppLogMail(this@AppPlugin, callbackContext, this)
            )
        }) { handleException(it, callbackContext) }
    }

    private fun appReset(callbackContext: CallbackContext) {
        // The order is: clear the web cache, clear the plugin data store on IO, clear the shared
        // data store, wipe the app's user data, then finish all activities. Success is never sent;
        // the callback hears only of failures.
        cyriViaScope.launchSafety(block = {
            webView.clearCache(true)
            withContext(Dispatchers.IO) {
                appPluginDataStore.clearDataStore()
            }
            dataStoreRepo.clearDataStore()
            (pluginActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .clearApplicationUserData()
            pluginActivity.finishAffinity()
        }) {
            handleException(AppPluginException(CallbackStatus.EXCEPTION, message = it.toString()), callbackContext)
        }
    }

    private fun appFinish(message: String, popup: Boolean, cancelButton: Boolean?, callbackContext: CallbackContext) {
        // With popup, OK reports success before finishing, and Cancel is offered only when
        // cancelButton is true. Without popup, the app navigates back or finishes, then reports
        // success.
        when (popup) {
            true -> pluginActivity.runOnUiThread {
                MaterialAlertDialogBuilder(pluginActivity).apply {
                    setTitle("")
                    setMessage(message)
                    setPositiveButton(android.R.string.ok) { _, _ ->
                        callbackContext.success()
                        pluginActivity.finishAffinity()
                    }
                    setCancelable(false)
                    if (cancelButton == true) {
                        setNegativeButton(android.R.string.cancel) { _, _ ->
                            handleException(
                                AppPluginException(
                                    pluginError = AppPluginError.APP_FINISH_CANCEL,
                                    message = AppPluginError.APP_FINISH_CANCEL.errorMsg
                                ), callbackContext
                            )
                        }
                    }
                }.show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
            }
            false -> {
                when (AppPluginViewContainer.useComposeView) {
                    true -> pluginActivity.onBackPressed()
                    // For example, with one extra web view open (one tracked id) this navigates
                    // back instead of closing the app. With none, finishAffinity closes every
                    // activity in the task.
                    false -> when (startWebViewIds.size > 0) {
                        true -> pluginActivity.onBackPressed()
                        false -> pluginActivity.finishAffinity()
                    }
                }
                callbackContext.success()
            }
        }
    }

    private fun appVersion() {
        try {
            // Looks up this app's own package. Errors go to the callback field, because this
            // method takes no callback.
            val packageInfo = pluginActivity.packageManager.getPackageInfo(pluginActivity.packageName, 0)
            val versionName = packageInfo.versionName
            @Suppress("DEPRECATION")
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
            val jsonObject = JSONObject().apply {
                put("version", versionName)
                // Sent as a string; for example, version code 42 becomes "42".
                put("versionCode", versionCode.toString())
            }
            callbackContext?.success(jsonObject)
        } catch (e: NameNotFoundException) {
            handleException(AppPluginException(CallbackStatus.EXCEPTION, message = e.toString()))
        }
    }

    private fun screenCapture(allView: Boolean, quality: Int?, saveToAlbum: Boolean, callbackContext: CallbackContext): Job =
        cyriViaScope.launchSafety(block = {
            ScreenCaptureBlock(allView, this@AppPlugin, saveToAlbum, quality, callbackContext).run()
        }) { handleException(it, callbackContext) }

    internal suspend fun callbackBase64Image(isSaved: Boolean, captureBitmap: Bitmap, quality: Int?, callbackContext: CallbackContext) {
        // A failed save is rejected before any encoding takes place.
        if (!isSaved) {
            throw AppPluginException(
                pluginError = AppPluginError.SAVE_PHOTO_FAIL,
                message = AppPluginError.SAVE_PHOTO_FAIL.errorMsg
            )
        }
        val base64 = ImageUtils.makeBitmapBase64(captureBitmap, quality)
        val jsonObject = JSONObject().apply {
            // The data URI prefix lets the page use the value directly as an image source.
            put("imgBase64", "data:image/jpeg;base64,$base64")
        }
        callbackContext.success(jsonObject)
    }

    /**
     * The view must not be null, and it must be laid out with a nonzero width and height, since
     * createBitmap rejects zero sizes.
     */
    internal fun makeBitmapFromView(view: View?): Bitmap {
        val bitmap: Bitmap
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P, draws the background, or white when there is none, and then the view
            // onto a new ARGB_8888 bitmap of the view's size.
            bitmap = Bitmap.createBitmap(view!!.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val background = view.background
            if (background != null) {
                background.draw(canvas)
            } else {
                canvas.drawColor(Color.WHITE)
            }
            view.draw(canvas)
        } else {
            // Before Android P, copies the drawing cache into a new bitmap, then disables the
            // cache again.
            @Suppress("DEPRECATION")
            view?.isDrawingCacheEnabled = true
            @Suppress("DEPRECATION")
            bitmap = Bitmap.createBitmap(view?.drawingCache!!)
            @Suppress("DEPRECATION")
            view!!.isDrawingCacheEnabled = false
        }
        return bitmap
    }

    private fun checkAppLogPermission(): Boolean {
        // scoped storage makes these permissions unnecessary from Android 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true
        }
        // Returns false after requesting any missing permission so the caller skips its work. The
        // grant arrives in onRequestPermissionResult under PERMISSION_APP_LOG.
        return if (usesAppLogPermissions.any { !PermissionHelper.hasPermission(this, it) }) {
            PermissionHelper.requestPermissions(this, PERMISSION_APP_LOG, usesAppLogPermissions)
            false
        } else {
            true
        }
    }

    private fun checkSpeechToTextPermission(): Boolean {
        // Same pattern for RECORD_AUDIO, answered under PERMISSION_SPEECH_TO_TEXT.
        return when (usesSpeechToTextPermissions.any { !PermissionHelper.hasPermission(this, it) }) {
            true -> {
                PermissionHelper.requestPermissions(this, PERMISSION_SPEECH_TO_TEXT, usesSpeechToTextPermissions)
                false
            }
            false -> true
        }
    }

    private fun removeLastAttachedView(data: PluginDataModel) {
        // Acts only on entries this plugin created through startWebView. Any other entry is
        // ignored.
        if (data.pluginName == "AppPlugin" && data.action == Action.START_WEBVIEW) {
            when (AppPluginViewContainer.useComposeView) {
                true -> {
                    isVisibleStartWebView.value = false
                    AppPluginViewContainer.composeWebView?.destroy()
                    PluginData.attachedViewItem.remove(data)
                }
                // A child is removed only if the last one is a tracked WebView. With an empty
                // container, getChildAt(-1) returns null, so nothing is removed.
                false -> startWebViewContainer?.let { container ->
                    val lastIndex = container.childCount - 1
                    val lastView = container.getChildAt(lastIndex)
                    if (lastView is WebView) {
                        if (startWebViewIds.any { it == lastView.id }) {
                            container.removeViewAt(lastIndex)
                            startWebViewIds.remove(lastView.id)
                            lastView.destroy()
                            PluginData.attachedViewItem.remove(data)
                        }
                    }
                    // The container is hidden whenever no ids remain, even if this call removed
                    // nothing.
                    if (startWebViewIds.isEmpty()) {
                        container.visibility = View.GONE
                    }
                }
            }
        }
    }

    fun handleException(cause: Throwable, callbackContext: CallbackContext? = this.callbackContext) {
        // reports the error to the caller, by default the one of the last call
        when (cause) {
            is AppPluginException -> {
                // AppPluginException carries its own status and message. Any other throwable is
                // logged and reported as UNKNOWN. With a null callback, nothing is sent.
                callbackContext?.error(cause.statusModel, cause.errorMessage())
            }
            else -> {
                cause.printStackTrace()
                callbackContext?.error(CallbackStatus.UNKNOWN, cause.toString())
            }
        }
    }

    override fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {
        when (requestCode) {
            PERMISSION_APP_LOG, PERMISSION_SPEECH_TO_TEXT -> {
                // Both request codes replay the stored action, and every permission must be
                // granted. Because all() is true on an empty map, an empty result also replays.
                // Other request codes are ignored.
                if (permissions.values.all { it }) {
                    try {
                        // The replayed action runs its permission check again, which now passes,
                        // so the work proceeds.
                        execute(currentAction!!, rawArgs!!, callbackContext!!)
                    } catch (e: Exception) {
                        handleException(e)
                    }
                } else {
                    handleException(AppPluginException(CallbackStatus.NO_PERMISSION))
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops any current speech when the activity stops but keeps the engine; it is released in
        // onDestroy or by the next speakTTS.
        mTts?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mTts?.shutdown()
        // Releases the speech-to-text repository, which was created lazily on first use.
        sttRepository.destroy()
    }

    override fun onBackPressed(pluginModel: PluginDataModel) {
        // Runs in the plugin scope. Failures are reported as UNKNOWN to the callback of the last
        // call.
        cyriViaScope.launchSafety(block = {
            removeLastAttachedView(pluginModel)
        }) { handleException(AppPluginException(CallbackStatus.UNKNOWN, message = it.toString())) }
    }

    companion object {
        private const val TAG = "AppPlugin"
        /**
         * These two codes tell the permission flows apart in onRequestPermissionResult.
         */
        private const val PERMISSION_APP_LOG: Int = 40010
        private const val PERMISSION_SPEECH_TO_TEXT: Int = 40011

        /**
         * Shared by every instance of the plugin. It holds ids of web views added by startWebView
         * and is read by appFinish and removeLastAttachedView.
         */
        internal var startWebViewIds = mutableListOf<Int>()

        /**
         * execute matches literal strings equal to these names. START_WEBVIEW identifies attached
         * views in removeLastAttachedView.
         */
        private object Action {
            const val APP_RESET = "appReset"
            const val APP_FINISH = "appFinish"
            const val APP_VERSION = "appVersion"
            const val CHECK_DEVICE_TYPE = "checkDeviceType"
            const val START_WEBVIEW = "startWebView"
            const val SET_WEBVIEW_TOUCH_LISTENER = "setWebviewTouchListener"
            const val CHECK_APP_INSTALLED = "checkAppInstalled"
            const val SCREEN_CAPTURE = "screenCapture"
            const val SET_PREFERENCE = "setPreference"
            const val GET_PREFERENCE = "getPreference"
            const val REMOVE_PREFERENCE = "removePreference"
            const val SHARE_DATA = "shareData"
            const val SCREEN_ORIENTATION = "screenOrientation"
            const val GET_APP_LOG = "getLog"
            const val GET_APP_LOG_UPLOAD = "getLogUpload"
            const val GET_APP_LOG_MAIL = "getLogMail"
            const val CLEAR_LOG = "clearLog"
            const val LOG_PATH = "logPath"
            // Evaluated in the page. Its result, as returned by evaluateJavascript, becomes preLog
            // for the log actions.
            const val WS_LOG_SCRIPT = "javascript:WebSquare.logger.getLog();"
            const val SPEAK_TTS = "speakTTS"
            const val STT_STOP = "stopSpeechToText"
            const val STT_START = "startSpeechToText"
            const val SETUP_BRIGHTNESS = "setupBrightness"
        }

        enum class SCREENORIENTATION {
            SENSOR,
            PORTRAIT,
            LANDSCAPE,
            LANDSCAPE_SENSOR
        }
    }

    /**
     * Arguments for appReset and appFinish. A null message selects a string resource instead.
     */
    data class AppManage(
        @SerializedName("popup") val popup: Boolean = false,
        @SerializedName("message") val message: String?,
        @SerializedName("cancelButton") val cancelButton: Boolean?
    )

    /**
     * Arguments parsed in the startWebView branch and handed to startWebView.
     */
    data class StartWebView(
        @SerializedName("url") val url: String = "",
        @SerializedName("packageName") val packageName: String = "",
        @SerializedName("header") val header: Map<String, String>? = null,
        @SerializedName("closeCallback") val closeCallback: String? = null
    )

    /**
     * packageName drives the installed check. The whole object is passed on to executeStoreAction.
     */
    data class CheckAppInstalled(
        @SerializedName("packageName") val packageName: String,
        @SerializedName("gotoStore") val gotoStore: Boolean,
        @SerializedName("storeURL") val storeURL: String,
        @SerializedName("appName") val appName: String,
        @SerializedName("gotoStoreMessage") val gotoStoreMessage: String?
    )

    /**
     * Every field is nullable; the screenCapture branch supplies the defaults.
     */
    data class ScreenCapture(
        @SerializedName("allView") val allView: Boolean?,
        @SerializedName("quality") val quality: Int?,
        @SerializedName("saveAlbum") val saveAlbum: Boolean?
    )

    data class Preference(
        @SerializedName("key") val key: String?,
        @SerializedName("value") val value: String?
    )

    data class ShareData(
        @SerializedName("type") val type: Int?,
        @SerializedName("data") val data: String?,
        @SerializedName("title") val title: String?
    )

    data class ScreenOrientation(
        @SerializedName("orientation") val orientation: Int?
    )

    /**
     * Parsed from rawArgs in setupBrightness and passed to BrightnessUpdate.
     */
    data class BrightnessModel(
        @SerializedName("brightness") val brightness: Int
    )
}
