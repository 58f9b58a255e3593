package cyrivia.plugin.app

import inswave.cyrivia.view.core.CallbackContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 로그 메일 처리 후 실행할 콜백: 성공을 알리고 로그를 비웁니다.
 */
internal class AppPluginGetAppLogMail(
    private val plugin: AppPlugin,
    private val callbackContext: CallbackContext,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        callbackContext.success()
        // Clearing runs in the given scope after success is reported, so the caller doesn't wait
        // for it.
        scope.launch {
            plugin.appLogRepo.clearLog { }
        }
    }
}
