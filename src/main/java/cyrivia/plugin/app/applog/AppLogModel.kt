/*
 * Carries only the nullable log type, which Gson reads under "type".
 */
package cyrivia.plugin.app.applog

import com.google.gson.annotations.SerializedName

data class AppLogModel(
    @SerializedName("type")
    val type: Int?,
)
