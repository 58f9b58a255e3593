/*
 * Gson-bound record of type, fileName and uploadUrl, where a missing JSON key leaves its field
 * null.
 */
package cyrivia.plugin.app.applog

import com.google.gson.annotations.SerializedName

data class AppLogUploadModel(
    @SerializedName("type") val type: Int?,
    @SerializedName("fileName") val fileName: String?,
    @SerializedName("uploadUrl") val uploadUrl: String?,
)
