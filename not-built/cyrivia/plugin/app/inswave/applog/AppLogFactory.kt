/*
 * Builds a plain-text diagnostic report and hands it off in one of several ways. getAppLog runs on
 * the IO dispatcher and writes a device header with the model, Android release, package and
 * version. It then appends either a logcat dump or the caller's preLog text, depending on the
 * type, and rejects any other type. The AppLogRepository methods take that report and either
 * return it, write it to the external cache for upload or mail attachment, put it in a mail
 * chooser intent, or store it in Downloads and return the path. Every file name passes
 * requireInsideDir before anything is written, and errors reach callers as AppPluginException
 * carrying a CallbackStatus.
 */
package cyrivia.plugin.app.inswave.applog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import inswave.cyrivia.view.core.CallbackStatus

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import cyrivia.plugin.app.AppPluginException
import cyrivia.plugin.app.inswave.retrofit.AppRetrofitModule

/**
 * ctx supplies package info, the storage directories, the content resolver and the chooser launch
 * used below.
 */
class AppLogFactory (
    private val ctx: Context,
    internal val retrofit: AppRetrofitModule
): AppLogRepository {

    /**
     * Returns the report text without writing a file; an invalid type surfaces as the
     * AppPluginException from getAppLog.
     */
    override suspend fun getLog(type: Int, preLog: String): String {
        return getAppLog(type, preLog)
    }

    override suspend fun getLogUpload(
        type: Int,
        preLog: String,
        uploadUrl: String,
        fileName: String,
        activity: Activity,
        successCallback: (message: String) -> Unit
    ) {
        val report = getAppLog(type, preLog)
        val file = makeLogFile(report, fileName)
        // Runs in a fixed order: build the report, write the cache file, then upload it.
        // logUploadCallback, given fileName, turns the caller's message callback into the Boolean
        // callback that fileUpload takes.
        fileUpload(
            uploadUrl,
            file,
            logUploadCallback(successCallback, fileName)
        )
    }

    override suspend fun getLogMail(
        type: Int,
        preLog: String,
        isAttachFile: Boolean,
        fileName: String,
        subject: String,
        to: Array<out String>?,
        cc: Array<out String>?,
        bcc: Array<out String>?,
        successCallback: () -> Unit
    )
    {
        // Outer try: any failure, including those from getAppLog, makeLogFile or FileProvider,
        // becomes an AppPluginException, and one that already is passes through unchanged.
        try {
            val report = getAppLog(type, preLog)
            val emailIntent = Intent()
            emailIntent.setAction(Intent.ACTION_SEND)
            // to, cc, bcc
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_CC, cc)
            emailIntent.putExtra(Intent.EXTRA_BCC, bcc)
            // Sets the message/rfc822 MIME type that chooser targets are matched against.
            emailIntent.setType("message/rfc822")
            // Without an attachment the whole report goes in the body. With one, the report is
            // written to the cache directory and shared by content URI instead.
            if (!isAttachFile) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, report)
            }
            else {
                val file = makeLogFile(report, fileName)
                // This authority must match a FileProvider declared in the app manifest, and the
                // cache file must lie in its configured paths. Otherwise getUriForFile throws
                // IllegalArgumentException, which the outer catch reports as UNKNOWN.
                val sFileProviderName = "${ctx.applicationContext.packageName}.provider"
                val fileUri = FileProvider.getUriForFile(
                    ctx,
                    sFileProviderName, file
                )
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
            }

            try {
                ctx.startActivity(
                    Intent.createChooser(
                        emailIntent,
                        "Choose Mail Client."
                    )
                )

            } catch (ex: Throwable) {
                ex.printStackTrace()

                // A missing mail app is reported as such. Any other RuntimeException from
                // startActivity is reported as an oversized log, since the whole report travels as
                // EXTRA_TEXT in the intent.
                throw if (ex is RuntimeException && ex !is ActivityNotFoundException)
                    AppPluginException(
                        status = CallbackStatus.EXCEPTION,
                        message = "The log size is too large. Please use the file attachment option."
                    )
                else
                    AppPluginException(
                        status = CallbackStatus.EXCEPTION,
                        message = "Email application is not found."
                    )
            }
        } catch (ex: Throwable) {
            throw if (ex is AppPluginException) ex
            else AppPluginException(CallbackStatus.UNKNOWN, message = ex.localizedMessage)
        }
    }

    override suspend fun clearLog(successCallback: () -> Unit) {
        // clearLogTask runs on IO and receives the success callback unchanged.
        withContext(IO) {
            clearLogTask(successCallback)
        }
    }

    /**
     * Unlike getLogUpload, this writes the file to the public Downloads folder rather than the
     * cache and returns a path string.
     */
    override suspend fun getLogPath(type: Int, preLog: String, fileName: String): String {
        val report = getAppLog(type, preLog)
        return makeLogFileAndPath(report, fileName)
    }

    private suspend fun getAppLog(type: Int, preLog: String): String {
        return withContext(IO){
            val report = StringBuilder()

            // Model
            var model = Build.MODEL
            // Example: MANUFACTURER "Google" with MODEL "Pixel 7" gives "Google Pixel 7", while a
            // model already starting with the manufacturer is kept as is. The comparison is
            // case-sensitive.
            if (!model.startsWith(Build.MANUFACTURER)) {
                model = Build.MANUFACTURER + " " + model
            }

            // App Version
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)

            // Device Info
            report.appendLine(
                "------------------------ Device Info -----------------------"
            )
            report.appendLine("Model : $model")
            report.appendLine("OS Ver : Android ${Build.VERSION.RELEASE}")

            // Package and version lines are added only when package info was returned.
            if(info != null) {
                report.appendLine("Package : ${info.packageName}")
                report.appendLine("Version : ${info.versionName}")
            }
            report.appendLine(
                "------------------------------------------------------------"
            )

            // Logcat
            if (type == AppLogType.TYPE_ALL.ordinal || type == AppLogType.TYPE_WEB_CONSOLE.ordinal) {
                // A type of 0 dumps the whole logcat buffer with timestamps. Any other type
                // reaching here keeps only lines matching ":CONSOLE".
                val cmd = when(type) {
                    0 -> "logcat -d -v time"
                    else -> "logcat -d -v time | grep -e :CONSOLE"
                }
                val process = async(IO) {
                    runLogcat(cmd)
                }
                // Waits for runLogcat, then reads the process output to its end as UTF-8. use
                // closes the reader afterwards.
                BufferedReader(
                    InputStreamReader(process.await().inputStream, Charsets.UTF_8), 8192
                ).use { br ->
                    report.append(br.readText())
                }

                // This string is the value of the withContext block, so it is what getAppLog
                // returns.
                report.toString()
            }
            else if (type == AppLogType.TYPE_WEB_SQUARE.ordinal) { // Web Square Debug
                var wsLog = preLog
                // Example: the text "a\nb" wrapped in double quotes loses the quotes, then the
                // two-character sequence backslash-n becomes a real line break, leaving a and b on
                // separate lines. A lone quote character is kept because of the length check.
                if (wsLog.length >= 2 && wsLog[0].toString() == "\"" && wsLog[wsLog.length-1].toString() == "\"") {
                    wsLog = wsLog.substring(1, wsLog.length-1)
                }

                report.append(wsLog.replace("\\n", "\n"))

                report.toString()
            }
            else {
                // Any other type fails with INVALID_PARAM_TYPE, thrown out of withContext to the
                // caller.
                throw AppPluginException(
                    CallbackStatus.INVALID_PARAM_TYPE,
                    message = "Log Type Invalid"
                )
            }
        }
    }

    /**
     * Writes the report to the app's external cache directory under fileName and returns the File.
     * An existing file is truncated and a null report gives an empty file. The !! throws if
     * external storage is unavailable.
     */
    private suspend fun makeLogFile(
        report: String?,
        fileName: String
    ): File {
        return withContext(IO) {
            var fos: FileOutputStream? = null
            var file: File? = null

            val cacheDir = ctx.externalCacheDir!!
            // The name is checked before the stream opens, so a rejected name creates nothing.
            file = requireInsideDir(cacheDir, File("${cacheDir.path}/$fileName")).also { saveFile ->
                try {
                    async(IO) {
                        val stream = FileOutputStream(saveFile)
                        // fos is set inside the child so that the finally block below can still
                        // reach the stream.
                        fos = stream
                        stream.write(report.orEmpty().toByteArray())
                    }.await()
                }
                catch (ex: IOException) {
                    // The write's IOException is rethrown as a new IOException without the
                    // original message.
                    throw IOException()
                }
                finally {
                    try {
                        // Closed here and not in a child coroutine, which a failed write would
                        // have cancelled.
                        closeLogStream(fos)
                    } catch (ex: java.lang.Exception) {}
                }
            }

            file
        }
    }

    /**
     * The lint suppression covers the hard-coded /storage/emulated/0 path returned below.
     */
    @SuppressLint("SdCardPath")
    private suspend fun makeLogFileAndPath(
        report: String?,
        fileName: String
    ): String {
        return withContext(IO) {
            // Android 10 Over
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Check manifest Scope Storage
                if (Environment.isExternalStorageLegacy()) {
                    // The app runs in legacy storage mode, so writing a file path directly in
                    // Downloads still works on Android 10 and later.
                    makeExternalFileLegacyOS(report, fileName)
                } else {
                    // Scoped storage: inserts a MediaStore Downloads row named fileName under the
                    // Download/ relative path, then writes the report through its URI.
                    var uri: Uri? = null
                    val resolver: ContentResolver? = ctx.contentResolver
                    val contentValues = ContentValues()
                    contentValues.put(
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        fileName
                    )
                    contentValues.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        "${Environment.DIRECTORY_DOWNLOADS}/"
                    )

                    try {
                        uri = resolver?.insert(
                            MediaStore.Downloads.getContentUri("external"),
                            contentValues
                        )
                    } catch (ex: SQLiteConstraintException) {
                        // A constraint failure on insert is reported as EXCEPTION with the SQLite
                        // message.
                        throw AppPluginException(
                            CallbackStatus.EXCEPTION,
                            message = ex.localizedMessage
                        )
                    }

                    withContext(IO) {
                        writeToMediaUri(resolver!!, uri!!, report)
                    }

                    // MediaStore numbers a name that is taken, so the path takes the name that the
                    // entry got.
                    val savedName = resolver!!.query(uri!!, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: fileName
                    "/storage/emulated/0/${Environment.DIRECTORY_DOWNLOADS}/$savedName"
                }

            } else { // Android 9 Below
                // Below Android 10 the public Downloads directory is written directly.
                makeExternalFileLegacyOS(report, fileName)
            }
        }
    }

    /**
     * Resolves the target in the public Downloads directory, confirms it stays inside, writes it
     * on IO, and returns its absolute path.
     */
    private suspend fun makeExternalFileLegacyOS(
        report: String?,
        fileName: String
    ): String {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val destFile = requireInsideDir(
            downloadDir,
            File(downloadDir.absolutePath + "/$fileName")
        )

        withContext(IO) {
            writeExternalFile(destFile, report)
        }

        return destFile.absolutePath
    }

    private suspend fun fileUpload(
        uploadUrl: String,
        file: File,
        successCallback: (flag: Boolean) -> Unit
    ) {
        // uploadLogFile runs on IO and receives this factory along with the URL and the callback.
        withContext(IO) {
            uploadLogFile(file, this@AppLogFactory, uploadUrl, successCallback)
        }
    }

    private suspend fun deleteCacheFile(file: File?) {
        withContext(IO) {
            removeCacheFile(file)
        }
    }

    /**
     * Example: base /x/cache with fileName "../a.txt" canonicalizes to /x/a.txt and is rejected.
     * canonicalPath also resolves symlinks. Appending the separator rejects siblings such as
     * /x/cache2/a.txt and the directory itself, so only paths strictly below baseDir pass.
     */
    private fun requireInsideDir(baseDir: File, file: File): File {
        val basePath = baseDir.canonicalPath
        if (!file.canonicalPath.startsWith(basePath + File.separator)) {
            throw AppPluginException(
                CallbackStatus.INVALID_PARAM_TYPE,
                message = "File Name Invalid"
            )
        }
        return file
    }
}
