/*
 * Checks how AppPluginException picks its status model and error message from a callback status, a
 * plugin error and a message. A callback status takes precedence over a plugin error. A given
 * message takes precedence over the error's own text. With none of the three, the status is
 * UNKNOWN and errorMessage() falls back to the exception's toString().
 */
package cyrivia.plugin.app

import inswave.cyrivia.view.core.CallbackStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class AppPluginExceptionTest {
    @Test
    fun theCallbackStatusWinsOverThePluginErrorAndTheGivenMessageOverBoth() {
        val both = AppPluginException(CallbackStatus.EXCEPTION, AppPluginError.NOT_DEBUG_MODE)
        assertEquals(CallbackStatus.EXCEPTION.statusModel, both.statusModel)
        assertEquals(CallbackStatus.EXCEPTION.errorMsg, both.errorMessage())
        val withMessage = AppPluginException(pluginError = AppPluginError.NOT_DEBUG_MODE, message = "given")
        assertEquals(AppPluginError.NOT_DEBUG_MODE.statusModel, withMessage.statusModel)
        assertEquals("given", withMessage.errorMessage())
        assertEquals(AppPluginError.NOT_DEBUG_MODE.errorMsg, AppPluginException(pluginError = AppPluginError.NOT_DEBUG_MODE).errorMessage())
    }

    @Test
    fun withNeitherItIsUnknown() {
        val neither = AppPluginException()
        assertEquals(CallbackStatus.UNKNOWN.statusModel, neither.statusModel)
        assertEquals(neither.toString(), neither.errorMessage())
    }
}
