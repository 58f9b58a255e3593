/*
 * Captures either the whole window's root view or only the plugin's web view as a bitmap, then
 * writes it as JPEG. The file goes either into the app's private files directory or into the
 * device's public pictures collection. The outcome is reported through notifyCaptureSaved or
 * notifyCaptureInAlbum. Each notifier is launched as a child of the IO job, and withContext waits
 * for all its children. So run() returns only after both the write and the notification coroutine
 * finish.
 */
package cyrivia.plugin.app

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat

import inswave.cyrivia.view.core.CallbackContext

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScreenCaptureBlock(private val allView: Boolean,
                         private val plugin: AppPlugin,
                         private val saveToAlbum: Boolean,
                         private val quality: Int?,
                         private val callbackContext: CallbackContext
) {

    suspend fun run() {

        // The 24-hour "HH" field, so captures taken at 01:00 and 13:00 on the same day get two names.
        val now = DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis())

        val view = when (allView) {
            true -> {
                plugin.pluginActivity.window.decorView.rootView
            }
            else -> {
                plugin.webView
            }
        }

        // The bitmap is made before the switch to Dispatchers.IO, so only compression and storage
        // work run on the IO dispatcher.
        val screenBitmap = plugin.makeBitmapFromView(view)

        withContext(Dispatchers.IO) {

            launch(Dispatchers.IO) {
                if (!saveToAlbum) {

                    // The bytes written below are JPEG, so the file ends in .jpg.
                    val path = plugin.pluginActivity.filesDir.absolutePath + File.separator + "ScreenCapture" + File.separator + "$now.jpg"

                    val outputFile = File(path)

                    //디렉토리 없는 경우 디렉토리 생성
                    outputFile.parentFile?.mkdirs()

                    //파일 생성
                    val outputStream = FileOutputStream(outputFile)

                    try {
                        // Throws if quality was not supplied; the stream is still closed by the
                        // finally block.
                        val isSaved = screenBitmap.compress(Bitmap.CompressFormat.JPEG, quality!!, outputStream)
                        launch {
                            plugin.notifyCaptureSaved(isSaved, screenBitmap, quality, callbackContext)
                        }
                    } finally {
                        // These run whether compress returns or throws, so the file handle is
                        // released either way.
                        outputStream.flush()
                        outputStream.close()
                    }

                } else {
                    // Album images are named by the raw millisecond count rather than the
                    // formatted now value, which gives a 13-digit number followed by .jpg.
                    val currentPhotoPath = System.currentTimeMillis().toString()

                    //앨범에 추가하는 경우
                    val outputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val resolver = plugin.pluginActivity.contentResolver
                        val contentValues = ContentValues().apply {
                            put(MediaStore.Images.Media.DISPLAY_NAME, "${currentPhotoPath}.jpg")
                            put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
                            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/")
                        }

                        // insert returns null when the row cannot be created; the !! below then
                        // throws before any stream is opened.
                        val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        resolver.openOutputStream(imageUri!!)!!

                    } else {
                        val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                        val directory = File(imagesDir)

                        if (!directory.exists()) {
                            // mkdir creates only the last directory level, not missing parents.
                            directory.mkdir()
                        }

                        val imageFile = File(imagesDir, "${currentPhotoPath}.jpg")

                        FileOutputStream(imageFile)
                    }

                    try {
                        // Album saves always use JPEG quality 100. The quality argument is only
                        // forwarded to notifyCaptureInAlbum.
                        val isSaved = screenBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        launch {
                            plugin.notifyCaptureInAlbum(isSaved, screenBitmap, quality, callbackContext)
                        }
                    } finally {
                        // outputStream 마무리 필요
                        outputStream.flush()
                        outputStream.close()
                    }
                }
            }

        }
    }

}
