/*
 * Compresses a bitmap to JPEG on the IO dispatcher and returns the bytes as single-line Base64.
 */
package cyrivia.plugin.app.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageUtils {
    /**
     * quality is unwrapped only when bitmap is non-null, so a null quality throws only when a real
     * bitmap is given.
     */
    suspend fun makeBitmapBase64(bitmap: Bitmap?, quality: Int?): String {
        return withContext(Dispatchers.IO) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // A null bitmap yields the Base64 of an empty byte array
            bitmap?.compress(Bitmap.CompressFormat.JPEG, quality!!, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()

            Base64.encodeToString(byteArray, Base64.NO_WRAP)
        }
    }
}
