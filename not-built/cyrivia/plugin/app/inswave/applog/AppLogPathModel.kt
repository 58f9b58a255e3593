/*
 * Gson-mapped request with a nullable log type and target file name.
 */
package cyrivia.plugin.app.inswave.applog

import com.google.gson.annotations.SerializedName

data class AppLogPathModel (
    @SerializedName("type")val type : Int?,
    @SerializedName("fileName")val fileName : String?){
}
