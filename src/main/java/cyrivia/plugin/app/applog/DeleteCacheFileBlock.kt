/*
 * Removes the given file when present; a missing file does nothing.
 */
package cyrivia.plugin.app.applog

import java.io.File

internal fun deleteCacheFileBlock(file: File) {
	if (file.exists()) {
		file.delete()
	}
}
