/*
 * Carries a nullable log type and file name, the same values getLogPath takes.
 */
package cyrivia.plugin.app.applog

import com.google.gson.annotations.SerializedName

data class AppLogPathModel(
    @SerializedName("type")
    val type: Int?,
    @SerializedName("fileName")
    val fileName: String?,
)
