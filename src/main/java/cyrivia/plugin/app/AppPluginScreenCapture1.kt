package cyrivia.plugin.app

import android.graphics.Bitmap

/**
 * screenCapture 콜백 1
 */
internal suspend inline fun AppPlugin.screenCapture1(saved: Boolean, captureBitmap: Bitmap, quality: Int?) =
    callbackBase64Image(saved, captureBitmap, quality)
