/*
 * Gson-mapped text-to-speech request with language, message and speech speed, all nullable.
 */
package cyrivia.plugin.app.tts

import com.google.gson.annotations.SerializedName

data class TTSModel(
    @SerializedName("language") val language: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("speechSpeed") val speechSpeed: Float?
)
