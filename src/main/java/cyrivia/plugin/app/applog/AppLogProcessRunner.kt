/*
 * Starts an external process for the given command string and returns it.
 */
package cyrivia.plugin.app.applog

internal class AppLogProcessRunner(
    private val runtimeScript: String,
) {
    suspend operator fun invoke(): Process = Runtime.getRuntime().exec(runtimeScript)
}
