/*
 * Shows a secondary web view either through Compose state or as a platform web view inside a
 * layout container. The Compose path only publishes the web view and the model for UI code to
 * render. The view path attaches the view itself, wires an optional close bridge and loads the
 * URL. Both paths then record the same PluginDataModel and report success.
 */
package cyrivia.plugin.app

import android.view.View
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import inswave.cyrivia.CyriViaSdk
import inswave.cyrivia.config.PluginData
import inswave.cyrivia.config.PluginDataModel
import inswave.cyrivia.extension.loadMatrixUrl
import inswave.cyrivia.view.core.CallbackContext

import cyrivia.plugin.app.compose.isVisibleStartWebView
import cyrivia.plugin.app.compose.startWebViewModel
import cyrivia.plugin.app.webview.WMSubBridge
import cyrivia.plugin.app.webview.WMSubWebviewData

internal fun startWebView(
    startWebView: AppPlugin.StartWebView,
    plugin: AppPlugin,
    callbackContext: CallbackContext
) {
    val pluginDataModel = PluginDataModel(
        "AppPlugin",
        "startWebView"
    )
    if (AppPluginViewContainer.useComposeView) {
        AppPluginViewContainer.composeWebView = CyriViaSdk.getCyriVia()?.makeWebView()
        isVisibleStartWebView.value = true
        startWebViewModel.value = startWebView
    } else {
        // -1 marks the container id as not yet looked up, so the resource lookup runs once and is
        // then cached on AppPluginViewContainer.
        if (AppPluginViewContainer.startWebViewContainerId == -1) {
            AppPluginViewContainer.startWebViewContainerId = plugin.getResourceID(
                "container_start_web_view", "id"
            )
        }

        val container = plugin.pluginActivity
            .findViewById<FrameLayout>(AppPluginViewContainer.startWebViewContainerId)

        // If makeWebView returns null, nothing is added or loaded, yet the container is still
        // stored and success is still reported.
        CyriViaSdk.getCyriVia()!!.makeWebView()?.also { wv ->
            AppPlugin.startWebViewIds.add(wv.id)
            wv.setBackgroundColor(
                ContextCompat.getColor(
                    plugin.pluginContext,
                    plugin.getResourceID("white", "color")
                )
            )
            // Any failure here, including a container that findViewById did not find, surfaces as
            // WEB_VIEW_CONTAINER_NOT_SET.
            try {
                container.apply {
                    this.visibility = View.VISIBLE
                    this.addView(wv)
                }
            } catch (exception: Exception) {
                throw AppPluginException(pluginError = AppPluginError.WEB_VIEW_CONTAINER_NOT_SET)
            }

            // Only with a close callback does the page get a subWebview bridge; its handler calls
            // the named JavaScript function on the core web view with the data, then closes
            // through onBackPressed.
            startWebView.closeCallback?.let { callData ->
                wv.addJavascriptInterface(
                    WMSubBridge(plugin.cyriViaScope, WMSubWebviewData(callData)) { subWebviewData ->
                        plugin.coreWebView.loadUrl(
                            "javascript:${subWebviewData?.callback}(${toJsStringLiteral("${subWebviewData?.data}")});"
                        )
                        plugin.onBackPressed(pluginDataModel)
                    }, "subWebview"
                )
            }
            wv.loadMatrixUrl(
                startWebView.url,
                startWebView.header
            )
        }
        plugin.startWebViewContainer = container
    }
    PluginData.attachedViewItem.add(pluginDataModel)
    callbackContext.success()
}

private fun toJsStringLiteral(value: String): String =
    Gson().toJson(value).replace("%", "\\u0025")
