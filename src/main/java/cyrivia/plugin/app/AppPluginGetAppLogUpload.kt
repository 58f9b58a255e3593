/*
 * Answers a finished log upload's callback with a JSON object whose uploadFileName field holds the
 * uploaded file name.
 */
package cyrivia.plugin.app

import inswave.cyrivia.view.core.CallbackContext
import org.json.JSONObject

/**
 * 로그 업로드 성공 시 실행할 콜백
 */
internal class AppPluginGetAppLogUpload(private val callbackContext: CallbackContext) : (String) -> Unit {
    override fun invoke(fileName: String) {
        callbackContext.success(JSONObject().put("uploadFileName", fileName))
    }
}
