package cyrivia.plugin.app.applog

internal fun clearLogLaunchBlock() {
	// Clears the device log buffer and waits for the process to end.
	Runtime.getRuntime().exec("logcat -c").waitFor()
}
