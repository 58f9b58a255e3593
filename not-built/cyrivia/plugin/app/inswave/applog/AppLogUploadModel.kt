/*
 * Gson-mapped upload request: nullable log type, file name and destination URL.
 */
package cyrivia.plugin.app.inswave.applog

import com.google.gson.annotations.SerializedName

data class AppLogUploadModel(
    @SerializedName("type") val type: Int?,
    @SerializedName("fileName") val fileName: String?,
    @SerializedName("uploadUrl") val uploadUrl: String?
) {
}
