package cyrivia.plugin.app.webview

/**
 * 서브 액티비티에 콜백 설정 클래스
 */
data class WMSubWebviewData(
    var callback: String?,
    var data: String? = ""
)
