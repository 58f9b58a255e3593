package cyrivia.plugin.app.applog

internal fun clearLogLaunchBlock() {
	// Clears the device log buffer; the process is started but never awaited.
	Runtime.getRuntime().exec("logcat -c")
}
