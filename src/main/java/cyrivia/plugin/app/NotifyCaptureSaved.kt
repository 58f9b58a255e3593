package cyrivia.plugin.app

import android.graphics.Bitmap
import inswave.cyrivia.view.core.CallbackContext

/**
 * screenCapture 콜백: 앱 파일에 저장한 캡처
 */
internal suspend inline fun AppPlugin.notifyCaptureSaved(
    saved: Boolean, captureBitmap: Bitmap, quality: Int?, callbackContext: CallbackContext
) = callbackBase64Image(saved, captureBitmap, quality, callbackContext)
