package cyrivia.plugin.app.applog

import java.io.File

internal fun deleteCacheFileBlock(file: File) {
	if (file.exists()) {
		// The file is only removed when the JVM exits, not immediately.
		file.deleteOnExit()
	}
}
