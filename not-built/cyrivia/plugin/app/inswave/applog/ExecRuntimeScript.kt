/*
 * Starts the given command string as a process and returns it.
 */
package cyrivia.plugin.app.inswave.applog

suspend fun execRuntimeScript(
    runtimeScript: String
): Process {
    return Runtime.getRuntime().exec(runtimeScript)
}
