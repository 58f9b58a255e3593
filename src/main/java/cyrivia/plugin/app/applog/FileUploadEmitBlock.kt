/*
 * Removes the cached file through the factory's deleteCacheFile, then reports success with true.
 */
package cyrivia.plugin.app.applog

import java.io.File

internal suspend fun AppLogFactory.fileUploadEmitBlock(
	file: File,
	successCallback: ((success: Boolean) -> Unit)
) {
	deleteCacheFile(file)
	successCallback(true)
}
