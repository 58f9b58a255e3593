/*
 * Declares suspend operations that read, upload, mail, clear and locate logs. Every operation
 * except clearLog takes a numeric type and preLog text.
 */
package cyrivia.plugin.app.applog

import android.app.Activity

/**
 * Upload, mail and clear report success through callbacks, with the upload callback also receiving
 * a file path. getLog and getLogPath return a String.
 */
interface AppLogRepository {

    /**
     * 获取日志
     */
    suspend fun getLog(type: Int, preLog: String): String

    /**
     * 上传日志
     */
    suspend fun getLogUpload(
        type: Int,
        preLog: String,
        uploadUrl: String,
        fileName: String,
        activity: Activity,
        successCallback: (filePath: String) -> Unit
    )

    /**
     * 发送邮件
     */
    suspend fun getLogMail(
        type: Int,
        preLog: String,
        isAttachFile: Boolean,
        fileName: String,
        subject: String,
        to: Array<String>?,
        cc: Array<String>?,
        bcc: Array<String>?,
        successCallback: () -> Unit
    )

    /**
     * 清理日志
     */
    suspend fun clearLog(successCallback: () -> Unit)

    /**
     * 获取日志路径
     */
    suspend fun getLogPath(type: Int, preLog: String, fileName: String): String
}
