/*
 * Implements TTSRepository by checking a request's language key against the LanguageList table,
 * configuring the supplied TextToSpeech engine and queuing the message. speakTTS first finds the
 * key's enum position, and an unknown key raises TTS_NOT_SUPPORTED_LANG before the engine is
 * touched. It then sets rate and locale; if the engine reports the locale unsupported or missing
 * data, it opens the system install screen, shows a toast and raises the same error. Otherwise it
 * speaks and invokes the success callback. Any other exception inside that stage surfaces as an
 * AppPluginException with UNKNOWN status.
 */
package cyrivia.plugin.app.tts

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.widget.Toast
import inswave.cyrivia.view.core.CallbackStatus
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cyrivia.plugin.app.AppPluginError
import cyrivia.plugin.app.AppPluginException

class TTSFactory(private val ctx: Context) : TTSRepository {

    override suspend fun speakTTS(tts: TextToSpeech, data: TTSModel, successCallback: () -> Unit) {
        /* 입력받은 language값을 통해 처리 가능한 명령인지 체크 */
        val langCode = withContext(Dispatchers.IO) {
            LanguageList.values()
        }

        /* 미지원 언어인 경우 Exception 발생 (Error Object 전달) */
        val findLanguagePosition = supportedLanguagePosition(data.language!!, langCode)
        if (-1 == findLanguagePosition) {
            throw AppPluginException(
                pluginError = AppPluginError.TTS_NOT_SUPPORTED_LANG, message = String.format(
                    AppPluginError.TTS_NOT_SUPPORTED_LANG.errorMsg, "not supported language in W-Matrix"
                )
            )
        }

        try {
            /* 음성 속도 설정 */
            tts.setSpeechRate(data.speechSpeed ?: 1f)

            /* 미지원 언어인 경우 Exception 발생 (Error Object 전달) */
            val isSupport: Int = tts.setLanguage(langCode[findLanguagePosition].getLocale())
            // LANG_NOT_SUPPORTED and LANG_MISSING_DATA are rejected; the available results speak.
            if (isSupport == TextToSpeech.LANG_NOT_SUPPORTED || isSupport == TextToSpeech.LANG_MISSING_DATA) {
                /* 지원하지 않는 언어인 경우, 언어 데이터 설치 화면을 띄움 */
                val installIntent = Intent()
                installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                ctx.startActivity(installIntent)

                // speakTTS runs off the main thread, where a toast can't be made
                withContext(Dispatchers.Main) {
                    Toast.makeText(ctx, AppPluginError.TTS_NOT_SUPPORTED_LANG.errorMsg, Toast.LENGTH_SHORT).show()
                }

                throw AppPluginException(
                    pluginError = AppPluginError.TTS_NOT_SUPPORTED_LANG,
                    message = String.format(AppPluginError.TTS_NOT_SUPPORTED_LANG.errorMsg, "Please download language pack."),
                )
            } else {
                // QUEUE_FLUSH drops anything still queued, and the callback fires once the text is
                // queued, not when playback ends.
                tts.speak(data.message!!, TextToSpeech.QUEUE_FLUSH, null, null)
                successCallback()
            }
        } catch (e: Exception) {
            // This wrapping also covers a null message, which fails at speak, and any error thrown
            // by successCallback.
            throw if (e is AppPluginException) e else AppPluginException(callbackStatus = CallbackStatus.UNKNOWN)
        }
    }

    /**
     * Returns the first index whose key equals searchString exactly, else -1; for example "zh_cn"
     * gives 3, while "ZH_CN" gives -1.
     */
    private suspend fun supportedLanguagePosition(searchString: String, languageList: Array<LanguageList>): Int {
        return withContext(Dispatchers.IO) {
            var position = -1

            run {
                languageList.forEachIndexed { index, language ->
                    if (searchString == language.getKey()) {
                        position = index
                        // Leaves the run block, ending the scan at the first match.
                        return@run
                    }
                }
            }

            position
        }
    }

    /**
     * Permissible language list by the StringKey and the Locale
     */
    enum class LanguageList(private val key: String, private val locale: Locale) {
        KOREAN("ko", Locale.KOREA),
        ENGLISH("en", Locale.US),
        JAPANESE("ja", Locale.JAPAN),
        SIMPLIFIED_CHINESE("zh_cn", Locale.SIMPLIFIED_CHINESE),
        TRADITIONAL_CHINESE("zh_tw", Locale.TRADITIONAL_CHINESE);

        fun getLocale(): Locale {
            return locale
        }

        fun getKey(): String {
            return key
        }
    }
}
