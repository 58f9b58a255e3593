/*
 * Tests the text-to-speech and speech-to-text actions through Robolectric shadows.
 * ShadowTextToSpeech records what the engine spoke, its language and whether it was stopped or
 * shut down. ShadowSpeechRecognizer lets a test fire the recogniser's callbacks, and the
 * activity's shadow records permission requests and started activities. speak runs speakTTS inside
 * host.settle and marks the engine ready. listening starts recognition and grants the microphone,
 * after which host.say delivers the words. Results are compared as PluginHost.Result pairs of a
 * status and a message.
 */
package cyrivia.plugin.app

import android.Manifest
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import inswave.cyrivia.view.core.CallbackStatus
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    /**
     * settle runs the block and returns the result that the callback then gets. The large wait
     * gives the not-ready case time to use up its tries.
     */
    private fun speak(host: PluginHost, args: String, engineReady: Boolean = true) = host.settle(10_000) {
        host.plugin.execute("speakTTS", args, host.callback)
        // Passing false withholds the ready signal, which is the case the engine-load failure test
        // needs.
        if (engineReady) host.ttsReady()
    }

    private fun lastTts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /**
     * TTS_NOT_SUPPORTED_LANG's errorMsg is a format string, and the reason fills it in.
     */
    private fun ttsError(reason: String) = PluginHost.Result(AppPluginError.TTS_NOT_SUPPORTED_LANG.statusModel,
        String.format(AppPluginError.TTS_NOT_SUPPORTED_LANG.errorMsg, reason))

    /** Starts recognition with the microphone granted. */
    private fun listening(host: PluginHost) {
        // No result comes back yet, because recognition answers only once words are heard.
        assertNull(host.call("startSpeechToText"))
        // The microphone must be the only permission requested.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList())
        assertNull(host.answerPermission(granted = true, timeoutMs = 200))
    }

    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test
    fun speakTtsSpeaksTheMessageInTheLanguage() {
        val host = PluginHost()
        // Success carries an empty message. "ja" must select Locale.JAPAN, and speechSpeed is
        // accepted without being checked here.
        assertEquals(PluginHost.Result(null, ""), speak(host, """{"language": "ja", "message": "Hello", "speechSpeed": 1.5}"""))
        assertEquals("Hello", lastTts().lastSpokenText)
        assertEquals(Locale.JAPAN, lastTts().currentLanguage)
    }

    @Test
    fun aNewSpeakTtsShutsDownTheEngineBeforeIt() {
        val host = PluginHost()
        speak(host, """{"language": "en", "message": "one"}""")
        val first = lastTts()
        speak(host, """{"language": "en", "message": "two"}""")
        // The second speakTTS must shut down the first engine and keep its own running.
        assertTrue(first.isShutdown)
        assertFalse(lastTts().isShutdown)
    }

    @Test
    fun anEmptyLanguageOrMessageIsAnInvalidParam() {
        val host = PluginHost()
        assertEquals(CallbackStatus.INVALID_PARAM.statusModel, speak(host, """{"language": "", "message": "Hello"}""")!!.status)
        // A missing message is rejected just like an empty language.
        assertEquals(CallbackStatus.INVALID_PARAM.statusModel, speak(host, """{"language": "en"}""")!!.status)
    }

    @Test
    fun aLanguageOutsideTheListIsNotSupported() {
        val host = PluginHost()
        // "fr" is outside the plug-in's list, so the call fails before the engine speaks anything.
        assertEquals(ttsError("not supported language in W-Matrix"), speak(host, """{"language": "fr", "message": "Bonjour"}"""))
        assertNull(lastTts().lastSpokenText)
    }

    @Test
    fun aLanguageThatTheEngineLacksOpensItsInstallScreen() {
        // With no locales, the engine supports nothing, so "ko" fails with the install screen's
        // action. The toast shows the errorMsg unformatted.
        val host = PluginHost(ttsLocales = emptyList())
        assertEquals(ttsError("Please download language pack."), speak(host, """{"language": "ko", "message": "Hi"}"""))
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(host.activity).nextStartedActivity.action)
        assertEquals(AppPluginError.TTS_NOT_SUPPORTED_LANG.errorMsg, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEngineThatNeverStartsFailsAfterTenTries() {
        val host = PluginHost()
        val result = speak(host, """{"language": "en", "message": "Hello"}""", engineReady = false)
        // Without the ready signal, the call ends in TTS_ENGINE_LOAD_FAIL.
        assertEquals(PluginHost.Result(AppPluginError.TTS_ENGINE_LOAD_FAIL.statusModel, AppPluginError.TTS_ENGINE_LOAD_FAIL.errorMsg), result)
    }

    @Test
    fun startSpeechToTextGivesTheRecognisedText() {
        val host = PluginHost()
        listening(host)
        assertEquals(PluginHost.Result(null, "hello world"), host.say("hello world"))
    }

    @Test
    fun stopSpeechToTextGivesTheTextHeardUntilThen() {
        val host = PluginHost()
        listening(host)
        // Stopping gives no result of its own until the next words arrive, and those words then
        // answer the stop.
        assertNull(host.call("stopSpeechToText", timeoutMs = 200))
        assertEquals(PluginHost.Result(null, "good bye"), host.say("good bye"))
        // the start waits for the same words, and gets them too
        host.settle(500) {}
        assertEquals(listOf("good bye", "good bye"), host.results.map { it.message })
    }

    @Test
    fun aDeniedMicrophoneIsNoPermission() {
        val host = PluginHost()
        host.call("startSpeechToText")
        // The denial answers the pending start with NO_PERMISSION. The later listening shows that
        // a denial does not block a fresh request.
        assertEquals(CallbackStatus.NO_PERMISSION.statusModel, host.answerPermission(granted = false)!!.status)
        // the page asks again, and this time the user grants it
        listening(host)
        assertEquals(PluginHost.Result(null, "after deny"), host.say("after deny"))
    }

    @Test
    fun noMatchGivesTheNoSpeechError() {
        val host = PluginHost()
        listening(host)
        // ERROR_NO_MATCH maps to STT_ENGINE_ERROR with the message "no speech".
        val result = host.settle { recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        assertEquals(PluginHost.Result(AppPluginError.STT_ENGINE_ERROR.statusModel, "no speech"), result)
    }

    @Test
    fun theEnginesStatesReachThePageAndOtherErrorsSetTheErrorStateAndAnswer() {
        val host = PluginHost()
        val page = shadowOf(host.mainWebView)
        // Setting the host up already pushes the Idle state to the main page, before any call is
        // made.
        assertEquals("\$h.app.onSpeechToTextEventChanged({\"state\":\"Idle\"});", page.lastEvaluatedJavascript)
        listening(host)
        // onReadyForSpeech is reported to the page as Waiting.
        host.settle(200) { recognizer().triggerOnReadyForSpeech(null) }
        assertEquals("\$h.app.onSpeechToTextEventChanged({\"state\":\"Waiting\"});", page.lastEvaluatedJavascript)
        // Any other error answers the call and also pushes an Error state that carries the same
        // message.
        assertEquals(PluginHost.Result(AppPluginError.STT_ENGINE_ERROR.statusModel, "error network"),
            host.settle { recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK) })
        assertEquals("\$h.app.onSpeechToTextEventChanged({\"state\":\"Error\",\"errorMsg\":\"error network\"});",
            page.lastEvaluatedJavascript)
    }

    @Test
    fun withoutARecogniserSpeechToTextIsUnsupported() {
        // On a device without a recognition service, the start fails at once with
        // UNSUPPORTED_STT_ON_DEVICE.
        val host = PluginHost(speechService = false)
        val expected = AppPluginError.UNSUPPORTED_STT_ON_DEVICE
        assertEquals(PluginHost.Result(expected.statusModel, expected.errorMsg), host.call("startSpeechToText"))
    }

    @Test
    fun stopAndDestroyEndTheSpeech() {
        val host = PluginHost()
        speak(host, """{"language": "en", "message": "Hello"}""")
        listening(host)
        val tts = lastTts()
        // onStop only stops the speech. onDestroy then shuts the engine down and destroys the
        // recogniser.
        host.plugin.onStop()
        assertTrue(tts.isStopped)
        host.plugin.onDestroy()
        assertTrue(tts.isShutdown)
        assertTrue(recognizer().isDestroyed)
    }
}
