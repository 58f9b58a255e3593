// Stands in for the host framework's callback to the page and its status codes.
package inswave.cyrivia.view.core

import org.json.JSONObject

enum class CallbackMsg { Fail }

data class CallbackStatusModel(val code: Int, val msg: CallbackMsg)

enum class CallbackStatus(val statusModel: CallbackStatusModel, val errorMsg: String) {
    UNKNOWN(CallbackStatusModel(1000, CallbackMsg.Fail), "Unknown error."),
    EXCEPTION(CallbackStatusModel(1001, CallbackMsg.Fail), "Exception."),
    INVALID_PARAM(CallbackStatusModel(1002, CallbackMsg.Fail), "Invalid parameter."),
    INVALID_PARAM_TYPE(CallbackStatusModel(1003, CallbackMsg.Fail), "Invalid parameter type."),
    JSON_PARSING_FAILED(CallbackStatusModel(1004, CallbackMsg.Fail), "JSON parsing failed."),
    NOT_DEFINED_ACTION(CallbackStatusModel(1005, CallbackMsg.Fail), "Not defined action."),
    NO_PERMISSION(CallbackStatusModel(1006, CallbackMsg.Fail), "No permission."),
    NOT_ALLOWED(CallbackStatusModel(1007, CallbackMsg.Fail), "Not allowed."),
    CALLBACK_INVOKE_ERROR(CallbackStatusModel(1008, CallbackMsg.Fail), "Callback invoke error."),
    NETWORK_RESPONSE_ERROR(CallbackStatusModel(1009, CallbackMsg.Fail), "Network response error.")
}

/** Hands each result of a call to the host: status null for a success, with its payload. */
class CallbackContext(private val sendResult: (status: CallbackStatusModel?, message: String) -> Unit) {
    fun success() = sendResult(null, "")

    fun success(message: JSONObject) = sendResult(null, message.toString())

    fun success(message: String) = sendResult(null, message)

    fun error(status: CallbackStatus) = sendResult(status.statusModel, status.errorMsg)

    fun error(status: CallbackStatus, message: String) = sendResult(status.statusModel, message)

    fun error(status: CallbackStatusModel, message: String) = sendResult(status, message)
}
