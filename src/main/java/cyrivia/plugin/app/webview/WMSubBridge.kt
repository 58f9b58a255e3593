package cyrivia.plugin.app.webview

import android.webkit.JavascriptInterface
import inswave.cyrivia.extension.launchSafety
import inswave.cyrivia.utils.WLog
import kotlinx.coroutines.CoroutineScope

/**
 * js에서 네이티브로 데이터를 전달해주는 인터페이스 (액티비티 목적)
 */
open class WMSubBridge(
    private val scope: CoroutineScope,
    private val webviewData: WMSubWebviewData,
    private val callback: (WMSubWebviewData) -> Unit
) {
    /**
     * 액티비티로 데이터 설정
     */
    @JavascriptInterface
    fun setCallbackData(data: String) {
        // JavaScript calls this on a WebView binder thread, so the write runs inside scope;
        // failures are logged instead of reaching the page.
        scope.launchSafety(block = {
            webviewData.data = data
        }) { e ->
            WLog.e(e.message, e)
        }
    }

    /**
     * 해당 액티비티 종료
     * @param data: result 값 js에서 액티비티 이동할 때 사용 (해당 데이터가 바로 전달 됨)
     *        data를 전달하면 해당 데이터를 그대로 전환
     */
    @JavascriptInterface
    fun finish(data: String?) {
        // A null or blank argument keeps what setCallbackData set earlier; the shared webviewData
        // object then goes to callback.
        scope.launchSafety(block = {
            if (data?.isNotBlank() == true) webviewData.data = data
            callback(webviewData)
        }) { e ->
            WLog.e(e.message, e)
        }
    }
}
