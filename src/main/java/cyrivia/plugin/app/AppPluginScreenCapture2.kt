package cyrivia.plugin.app

import android.graphics.Bitmap
import inswave.cyrivia.view.core.CallbackContext

/**
 * screenCapture 콜백 2
 */
internal suspend inline fun AppPlugin.screenCapture2(
    saved: Boolean, captureBitmap: Bitmap, quality: Int?, callbackContext: CallbackContext
) = callbackBase64Image(saved, captureBitmap, quality, callbackContext)
