/*
 * Turns each speech-to-text emission into a plugin callback: error states go to
 * plugin.handleException, and any other state sends the recognized text as success.
 */
package cyrivia.plugin.app

import inswave.cyrivia.view.core.CallbackContext

import kotlinx.coroutines.flow.FlowCollector

import cyrivia.plugin.app.stt.STTData
import cyrivia.plugin.app.stt.STTState

internal class SpeechToTextResultCollector(
    private val plugin: AppPlugin,
    private val callbackContext: CallbackContext
) : FlowCollector<STTData> {
    override suspend fun emit(value: STTData) {
        // value.state is smart-cast here, which gives access to errMsg.
        if (value.state is STTState.Error) {
            plugin.handleException(
                AppPluginException(
                    pluginError = AppPluginError.STT_ENGINE_ERROR,
                    message = value.state.errMsg
                ), callbackContext
            )
        } else {
            callbackContext.success(value.recognitionText)
        }
    }
}
