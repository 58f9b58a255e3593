/*
 * Parses text-to-speech arguments and rejects them when the language or the message is empty. It
 * then speaks in a child coroutine once the engine reports ready, and sends success only from the
 * speech completion callback.
 */
package cyrivia.plugin.app

import android.text.TextUtils

import com.google.gson.Gson

import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import cyrivia.plugin.app.tts.TTSModel

internal suspend fun CoroutineScope.executeSpeakTts(
    rawArgs: String,
    isTtsEngineInitialized: () -> Boolean,
    plugin: AppPlugin,
    callbackContext: CallbackContext
) {
    val ttsModel = withContext(Dispatchers.IO) { //파라미터 실제 객체에 담는 부분
        Gson().fromJson(
            rawArgs,
            TTSModel::class.java //rawArgs에 param값 들어옴
        )
    }
    if (TextUtils.isEmpty(ttsModel.language)) {//언어가 비어있지 않아야 함
        throw AppPluginException(
            CallbackStatus.INVALID_PARAM
        )
    }
    if (TextUtils.isEmpty(ttsModel.message)) {//메시지가 비어있지 않아야 함
        throw AppPluginException(CallbackStatus.INVALID_PARAM)
    }
    // The function returns right after launching, so a later engine failure is thrown inside this
    // child coroutine rather than to the caller.
    launch(Dispatchers.Default) {
        var retryCount = 0
        while (!isTtsEngineInitialized()) {//tts 초기화 체크 (300ms 간격, 최대 10회)
            // The count rises before the comparison, so the tenth failed check throws after nine
            // 300 ms waits, about 2.7 seconds.
            if (++retryCount == 10) {
                throw AppPluginException(
                    pluginError = AppPluginError.TTS_ENGINE_LOAD_FAIL,
                    message = AppPluginError.TTS_ENGINE_LOAD_FAIL.errorMsg
                )
            }
            delay(300L)
        }
        plugin.ttsRepo.speakTTS( //음성 출력 후 성공 콜백 전송
            plugin.mTts!!,
            data = ttsModel
        ) {
            callbackContext.success()
        }
    }
}
