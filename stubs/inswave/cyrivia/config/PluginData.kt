// Stands in for the host framework's record of the views that plug-ins attached.
package inswave.cyrivia.config

data class PluginDataModel(val pluginName: String, val action: String)

object PluginData {
    /** Newest last: the host's back press hands the newest to its plug-in's onBackPressed. */
    val attachedViewItem = mutableListOf<PluginDataModel>()
}
