/*
 * Declares suspending operations over app logs: read, upload, mail, clear, and resolve a saved
 * path. Upload, mail and clear report completion through callbacks, while read and path lookup
 * return their string directly.
 */
package cyrivia.plugin.app.inswave.applog

import android.app.Activity

interface AppLogRepository {
    suspend fun getLog(type: Int, preLog: String): String

    suspend fun getLogUpload(type: Int, preLog: String, uploadUrl: String, fileName: String, activity: Activity, successCallback: (message: String) -> Unit)

    suspend fun getLogMail(
        type: Int,
        preLog: String,
        isAttachFile: Boolean,
        fileName: String,
        subject: String,
        to: Array<String>?,
        cc: Array<String>?,
        bcc: Array<String>?,
        successCallback: () -> Unit)

    suspend fun clearLog(successCallback: () -> Unit)

    suspend fun getLogPath(type: Int, preLog: String, fileName: String): String
}
