/*
 * A singleton Throwable handler that rethrows whatever exception it receives.
 */
package cyrivia.plugin.app

private object ExecuteRethrow : (Throwable) -> Unit {
    override fun invoke(ex: Throwable) = throw ex
}
