package cyrivia.plugin.app.applog

// Rethrows the failure so it propagates to the caller
@Throws(Exception::class)
internal fun clearLogErrorHandler(e: Throwable) {
	// Any failure passed in is thrown again unchanged.
	throw e
}
