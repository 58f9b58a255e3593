/*
 * Turns each speech-to-text state collected from a flow into JSON that names the state's class,
 * adds errMsg for errors, and hands it to the plugin.
 */
package cyrivia.plugin.app

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

import cyrivia.plugin.app.stt.STTState

class SpeechToTextEventCollector(private val plugin: AppPlugin) : FlowCollector<STTState> {
    override suspend fun emit(stt: STTState) {
        val jObj = JSONObject()
        jObj.put("state", stt::class.java.simpleName)
        if (stt is STTState.Error) jObj.put("errorMsg", stt.errMsg)
        plugin.evaluateSpeechToText(jObj)
    }
}
