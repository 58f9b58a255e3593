/*
 * Declares one suspending call that speaks a request on a supplied TextToSpeech.
 */
package cyrivia.plugin.app.inswave.tts

import android.speech.tts.TextToSpeech

interface TTSRepository {
    suspend fun speakTTS(tts: TextToSpeech, data: TTSModel, successCallback: () -> Unit)
}
