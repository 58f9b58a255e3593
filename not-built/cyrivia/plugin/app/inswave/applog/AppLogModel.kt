/*
 * Gson-mapped request carrying only the nullable log type.
 */
package cyrivia.plugin.app.inswave.applog

import com.google.gson.annotations.SerializedName

data class AppLogModel (
    @SerializedName("type")val type : Int?){
}
