/*
 * Turns a file-name callback into a success-flag callback that fires only on true.
 */
package cyrivia.plugin.app.inswave.applog

inline fun logUploadCallback(
    crossinline successCallback: (String) -> Unit,
    fileName: String
): (Boolean) -> Unit {
    return {
        if (it) {
            successCallback.invoke(fileName)
        }
    }
}
