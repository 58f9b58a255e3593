/*
 * Carries one speech request as Gson-mapped nullable fields: language key, message, speech rate.
 */
package cyrivia.plugin.app.inswave.tts

import com.google.gson.annotations.SerializedName

data class TTSModel(
    @SerializedName("language")
    val language: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("speechSpeed")
    val speechSpeed : Float?,
)
