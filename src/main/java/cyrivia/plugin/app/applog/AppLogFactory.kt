/*
 * Builds a log text from a device and app header plus either logcat output or a caller-supplied
 * string, and hands it out in one of several ways: returned as a string, written to a cache file
 * and uploaded, sent through a mail chooser (inline or as an attachment), or saved to the public
 * Downloads folder. Every public method that produces a log goes through getAppLog first, whose
 * type argument is compared with AppLogType ordinals. requireInside checks caller-given file names
 * before anything is written. Failures reach the caller as AppPluginException with a
 * CallbackStatus.
 */
package cyrivia.plugin.app.applog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteConstraintException
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import inswave.cyrivia.view.core.CallbackStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import cyrivia.plugin.app.AppPluginException
import cyrivia.plugin.app.retrofit.AppRetrofitModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class AppLogFactory(private val ctx: Context, internal val retrofit: AppRetrofitModule) :
  AppLogRepository {
  override suspend fun getLog(type: Int, preLog: String): String =
    getAppLog(type = type, preLog = preLog)

  /**
   * 로그 파일 업로드
   */
  override suspend fun getLogUpload(
    type: Int,
    preLog: String,
    uploadUrl: String,
    fileName: String,
    activity: Activity,
    successCallback: (String) -> Unit
  ) {
    val log = getAppLog(type = type, preLog = preLog)

    val resultFile = makeLogFile(log = log, fileName = fileName)

    // Both outcomes go to successCallback, so only the message text tells success from failure,
    // and only the success message carries the file name.
    fileUpload(uploadUrl, resultFile) {
      when (it) {
        true -> successCallback("upload Success_$fileName")
        false -> successCallback("file upload err retry")
      }
    }
  }

  /**
   * 전달받은 연락처로 로그 메일 전송
   */
  override suspend fun getLogMail(
    type: Int,
    preLog: String,
    isAttachFile: Boolean,
    fileName: String,
    subject: String,
    to: Array<String>?,
    cc: Array<String>?,
    bcc: Array<String>?,
    successCallback: () -> Unit,
  ) {
    // Any AppPluginException raised inside is rethrown as it is; every other failure, including
    // one from successCallback, is wrapped with status UNKNOWN and its localized message.
    kotlin.runCatching {
      val log = getAppLog(type = type, preLog = preLog)

      val mailIntent = Intent()

      with(mailIntent) {
        action = Intent.ACTION_SEND
        // The to, cc and bcc arrays may be null and are put into the intent unchanged.
        putExtra(Intent.EXTRA_EMAIL, to)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_CC, cc)
        putExtra(Intent.EXTRA_BCC, bcc)
        this.type = "message/rfc822"
      }

      // Without an attachment the whole log travels inside the intent as text; with one, only a
      // content URI to the cache file travels.
      if (!isAttachFile) {
        mailIntent.putExtra(Intent.EXTRA_TEXT, log)
      }
      else {
        val resultFile = makeLogFile(log = log, fileName = fileName)
        // getUriForFile needs a FileProvider with this authority whose paths cover the external
        // cache directory; otherwise it throws IllegalArgumentException, which the outer handler
        // reports as UNKNOWN.
        val authority = ctx.applicationContext.packageName + ".provider"

        val resultUri = FileProvider.getUriForFile(ctx, authority, resultFile)
        mailIntent.putExtra(Intent.EXTRA_STREAM, resultUri)
      }

      kotlin.runCatching {
        ctx.startActivity(Intent.createChooser(mailIntent, "Choose Mail Client."))
      }.onFailure {
        it.printStackTrace()
        // A missing mail app is reported as such; any other RuntimeException from startActivity is
        // reported as an oversized log, because large inline text can exceed the intent size limit.
        if (it is RuntimeException && it !is ActivityNotFoundException) {
          throw AppPluginException(
            CallbackStatus.EXCEPTION, null,
            "The log size is too large. Please use the file attachment option."
          )
        }
        else {
          throw AppPluginException(
            CallbackStatus.EXCEPTION,
            null,
            "Email application is not found."
          )
        }
      }
      // Reached only after the chooser was started without an exception.
      successCallback()
    }.onFailure {
      if (it is AppPluginException) {
        throw it
      }
      throw AppPluginException(CallbackStatus.UNKNOWN, null, it.localizedMessage)
    }
  }

  /**
   * 디바이스 내부에 저장된 로그 삭제
   */
  override suspend fun clearLog(successCallback: () -> Unit) {
    withContext(Dispatchers.IO) {
      kotlin.runCatching {
        val cmd = "logcat -c" // cmd logcat, dalvik 전용 Log Cat
        // Success waits for the clear to end, and a clear that fails is no success.
        check(Runtime.getRuntime().exec(cmd).waitFor() == 0)
      }.getOrElse {
        throw AppPluginException(
          CallbackStatus.NOT_ALLOWED,
          null,
          "An unauthorized operation."
        )
      }

      // A failure in the caller's callback gets its own status, CALLBACK_INVOKE_ERROR, so it is
      // not mistaken for a failed clear.
      kotlin.runCatching {
        successCallback()
      }.getOrElse {
        throw AppPluginException(CallbackStatus.CALLBACK_INVOKE_ERROR, null, it.toString())
      }
    }
  }

  /**
   * 로그를 다운로드 디렉토리에 파일로 저장하고 그 경로를 반환
   */
  override suspend fun getLogPath(type: Int, preLog: String, fileName: String): String {
    val logData = getAppLog(type = type, preLog = preLog)

    return makeLogFileAndPath(log = logData, fileName = fileName)
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Local Device File Writing
   */

  private suspend fun getAppLog(type: Int, preLog: String): String {
    return withContext(Dispatchers.IO) {
      // Avoids doubling the maker in the name: with MANUFACTURER "Acme", MODEL "Acme X1" stays
      // "Acme X1" and MODEL "X1" becomes "Acme X1"; startsWith is case-sensitive.
      val model = run {
        val modelName = Build.MODEL
        when {
          modelName.startsWith(Build.MANUFACTURER) -> modelName
          else -> "${Build.MANUFACTURER} $modelName"
        }
      }

      val osVer = Build.VERSION.RELEASE

      // Querying the app's own package name with flags 0; the null check lets the Package and
      // Version lines be left out.
      val pInfo: PackageInfo? = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      val splitter = "------------------------------------------------------------\n"
      var beforeLogData =
        "------------------------ Device Info -----------------------\n"
      beforeLogData += "Model : $model\n"
      beforeLogData += "OS Ver : Android $osVer\n"
      pInfo?.let {
        beforeLogData += "Package : ${it.packageName}\n"
        beforeLogData += "Version : ${it.versionName}\n"
      }
      beforeLogData += splitter

      when (type) {
        // Both types dump the current logcat buffer once (-d) with timestamps; the console type
        // keeps only lines containing ":CONSOLE".
        AppLogType.TYPE_ALL.ordinal, AppLogType.TYPE_WEB_CONSOLE.ordinal -> {
          val cmd = if (type == AppLogType.TYPE_ALL.ordinal) {
            "logcat -d -v time"
          } else {
            "logcat -d -v time | grep -e :CONSOLE"
          }

          // logcat 프로세스를 IO 디스패처에서 실행하고 그 출력을 버퍼로 읽는다
          // (through the shell, which runs the pipe to grep)
          val process = async(Dispatchers.IO) { Runtime.getRuntime().exec(arrayOf("sh", "-c", cmd)) }

          // The whole output is read into memory after the header, so a large buffer gives a large
          // string.
          beforeLogData + process.await().inputStream.bufferedReader().use { it.readText() }
        }
        AppLogType.TYPE_WEB_SQUARE.ordinal -> {
          // This type takes the log from preLog instead of logcat.
          var webSquareLog = preLog
          // Only one pair of surrounding double quotes is stripped; an empty preLog is kept as it is.
          if (preLog.length >= 2 && preLog[0].toString() == "\"" && preLog[preLog.length - 1].toString() == "\"") {
            webSquareLog = preLog.substring(1, preLog.length - 1)
          }

          // Turns the two-character sequence backslash-n into real line breaks, so a quoted "a\nb"
          // becomes a, newline, b.
          beforeLogData + webSquareLog.replace("\\n", "\n")
        }
        else -> {
          // Any other type value is rejected here, and each public method passes this exception on
          // to its caller.
          throw AppPluginException(CallbackStatus.INVALID_PARAM_TYPE, null, "Log Type Invalid")
        }
      }
    }
  }

  private suspend fun makeLogFile(log: String, fileName: String): File {
    return withContext(Dispatchers.IO) {
      var tempOut: OutputStream? = null
      // Throws NullPointerException when no external cache directory is available.
      val directory = ctx.externalCacheDir!!

      val path = "${directory.path}/$fileName"
      // A name such as "../x.txt" resolves outside the cache directory and is rejected before any
      // file is opened.
      val resultFile = requireInside(directory, File(path))

      try {
        async(Dispatchers.IO) {
          // FileOutputStream replaces the content of an existing file with the same name.
          tempOut = FileOutputStream(resultFile)
          tempOut?.write(log.toByteArray())
        }.await()

        resultFile
      } catch (e: IOException) {
        // The rethrown IOException carries no message or cause; exceptions of other types pass
        // through unchanged.
        throw IOException()
      } finally {
        try {
          // Closed here and not in a child coroutine, which a failed write would have cancelled.
          tempOut?.close()
        } catch (e: Exception) {
        }
      }
    }
  }

  @SuppressLint("SdCardPath")
  private suspend fun makeLogFileAndPath(log: String, fileName: String): String {
    // Chooses between direct file writing, on legacy storage or below API 29, and a MediaStore
    // insert on scoped storage.
    return withContext(Dispatchers.IO) {
      // API 29 (Q) 이상인 경우
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // 레거시 외부 저장소 모드인 경우 다운로드 디렉토리에 직접 파일을 작성
        if (Environment.isExternalStorageLegacy()) {
          return@withContext makeExternalFileLegacyOS(log, fileName)
        }

        // MediaStore.Downloads 에 항목을 추가한 뒤 ContentResolver 를 통해 파일을 작성
        val relativeLocation = "Download/"
        // The entry is placed by display name and a relative path under the Downloads collection.
        val contentValues = ContentValues().apply {
          put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
          put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation)
        }

        val contentResolver = ctx.contentResolver
        var uri: Uri? = null

        // If the resolver is null or the insert returns null, nothing is written and the call
        // fails below.
        if (contentResolver != null) {
          try {
            uri = contentResolver.insert(
              MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL),
              contentValues
            )
          } catch (e: SQLiteConstraintException) {
            throw AppPluginException(
              CallbackStatus.EXCEPTION,
              null,
              e.localizedMessage
            )
          }
        }

        uri ?: throw AppPluginException(CallbackStatus.EXCEPTION, null, "The log file is not created.")
        withContext(Dispatchers.IO) {
          contentResolver.openOutputStream(uri)?.use { it.write(log.toByteArray()) }
        }

        // MediaStore numbers a name that is taken, so the path takes the name that the entry got.
        val savedName = contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
          ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: fileName
        "/storage/emulated/0/" + Environment.DIRECTORY_DOWNLOADS + "/" + savedName
      } else {
        // API 29 미만인 경우 : non-scoped storage 접근 가능.
        makeExternalFileLegacyOS(log, fileName)
      }
    }
  }

  private suspend fun makeExternalFileLegacyOS(log: String, fileName: String): String {
    // Writes straight into the public Downloads directory, which requires the non-scoped storage
    // access checked by the caller.
    val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val resultFile = requireInside(
      downloadDir,
      File(downloadDir.absolutePath + "/" + fileName)
    )
    withContext(Dispatchers.IO) {
      // writeText encodes as UTF-8 and overwrites an existing file with the same name.
      resultFile.writeText(log)
    }

    return resultFile.absolutePath
  }

  private suspend fun fileUpload(path: String, resultFile: File, callback: (isSuccess: Boolean) -> Unit) {
    withContext(Dispatchers.IO) {
      // Builds an upload action for the file and invokes it with the IO coroutine scope, passing
      // the factory and the callback along.
      AppLogFileUploadAction(resultFile, this@AppLogFactory, path, callback)(this)
    }
  }


  /**
   * Canonical paths resolve ".." and symbolic links before comparing. The added separator keeps a
   * sibling such as "/cache2/x" from matching the base "/cache", and the directory itself is also
   * refused.
   */
  private fun requireInside(directory: File, file: File): File {
    val basePath = directory.canonicalPath + File.separator
    if (!file.canonicalPath.startsWith(basePath)) {
      throw AppPluginException(CallbackStatus.INVALID_PARAM_TYPE, null, "File Name Invalid")
    }
    return file
  }

  /**
   * The Boolean result of delete is ignored, so a file that could not be deleted goes unreported.
   */
  internal suspend fun deleteCacheFile(file: File) {
    withContext(Dispatchers.IO) {
      file.delete()
    }
  }
}
