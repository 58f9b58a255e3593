/*
 * Passes the file name to a success callback only when the send result is true.
 */
package cyrivia.plugin.app.applog

internal class AppLogGetLogUploadCallback(
    private val successCallback: (String) -> Unit,
    private val fileName: String,
) : (Boolean) -> Unit {
    override fun invoke(isSent: Boolean) {
        if (isSent) {
            successCallback(fileName)
        }
    }
}
