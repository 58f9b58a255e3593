package cyrivia.plugin.app

import org.json.JSONObject

/**
 * 로그 업로드 성공 시 실행할 콜백
 */
internal class AppPluginGetAppLogUpload(private val plugin: AppPlugin) : (String) -> Unit {
    override fun invoke(fileName: String) {
        // The result holds only the uploadFileName key.
        plugin.callbackContext?.success(JSONObject().put("uploadFileName", fileName))
    }
}
