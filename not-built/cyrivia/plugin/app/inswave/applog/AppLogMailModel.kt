/*
 * Holds the mail request for a log as Gson maps it: the type, file name, attach flag, subject and
 * the to, cc and bcc lists, all nullable. equals and hashCode are overridden so that two models
 * with the same recipient lists match in sets and as map keys.
 */
package cyrivia.plugin.app.inswave.applog

import com.google.gson.annotations.SerializedName

data class AppLogMailModel (
    @SerializedName("type")val type : Int?,
    @SerializedName("fileName")val fileName : String?,
    @SerializedName("isAttachFile")val isAttachFile : Boolean?,
    @SerializedName("subject")val subject : String?,
    @SerializedName("to")val to : Array<String>?,
    @SerializedName("cc")val cc : Array<String>?,
    @SerializedName("bcc")val bcc : Array<String>?){

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class check rejects null and subclasses, so the cast below cannot fail.
        if (javaClass != other?.javaClass) return false

        other as AppLogMailModel

        if (type != other.type) return false
        if (fileName != other.fileName) return false
        if (isAttachFile != other.isAttachFile) return false
        if (subject != other.subject) return false
        // A null list equals only another null; a non-null list needs a non-null partner with the
        // same elements in the same order.
        if (to != null) {
            if (other.to == null) return false
            if (!to.contentEquals(other.to)) return false
        } else if (other.to != null) return false
        if (cc != null) {
            if (other.cc == null) return false
            if (!cc.contentEquals(other.cc)) return false
        } else if (other.cc != null) return false
        if (bcc != null) {
            if (other.bcc == null) return false
            if (!bcc.contentEquals(other.bcc)) return false
        } else if (other.bcc != null) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from the type itself, or 0 when it is null, then folds in each field with the
        // usual multiply-by-31 step, hashing arrays by content to stay consistent with equals.
        var result = type ?: 0
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + (isAttachFile?.hashCode() ?: 0)
        result = 31 * result + (subject?.hashCode() ?: 0)
        result = 31 * result + (to?.contentHashCode() ?: 0)
        result = 31 * result + (cc?.contentHashCode() ?: 0)
        result = 31 * result + (bcc?.contentHashCode() ?: 0)
        return result
    }
}
