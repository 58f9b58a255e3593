/*
 * Suspending contract to speak a TTSModel on a caller-supplied TextToSpeech engine, taking a
 * success callback.
 */
package cyrivia.plugin.app.tts

import android.speech.tts.TextToSpeech

interface TTSRepository {
    suspend fun speakTTS(tts: TextToSpeech, data: TTSModel, successCallback: () -> Unit)
}
