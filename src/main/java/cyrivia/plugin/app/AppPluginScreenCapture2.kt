package cyrivia.plugin.app

import android.graphics.Bitmap

/**
 * screenCapture 콜백 2
 */
internal suspend inline fun AppPlugin.screenCapture2(saved: Boolean, captureBitmap: Bitmap, quality: Int?) =
    callbackBase64Image(saved, captureBitmap, quality)
