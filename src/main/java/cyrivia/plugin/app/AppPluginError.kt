/*
 * Lists the failures the app plugin reports, each tying a numeric status with the Fail message to
 * a readable text. Callers reach these through AppPluginException, whose statusModel and
 * errorMessage read the two fields.
 */
package cyrivia.plugin.app

import inswave.cyrivia.view.core.CallbackMsg
import inswave.cyrivia.view.core.CallbackStatusModel

/**
 * Codes run from 2010 to 2022 without gaps, one per entry, so a new entry needs a code not already
 * used here.
 */
enum class AppPluginError(
    val statusModel: CallbackStatusModel,
    val errorMsg: String
) {
    /**
     * Texts containing %s, such as this one, are format templates; if they reach errorMessage
     * unformatted, the %s shows up literally.
     */
    APP_NOT_INSTALLED(CallbackStatusModel(2010, CallbackMsg.Fail), errorMsg = "App is not installed. (Reason = %s)"),
    APP_RESET_CANCEL(CallbackStatusModel(2011, CallbackMsg.Fail), errorMsg = "App reset canceled."),
    APP_FINISH_CANCEL(CallbackStatusModel(2012, CallbackMsg.Fail), errorMsg = "App finish canceled."),
    PREFERENCE_KEY_NOT_MATCH(CallbackStatusModel(2013, CallbackMsg.Fail), errorMsg = "Preference key is not match."),
    NOT_DEBUG_MODE(CallbackStatusModel(2014, CallbackMsg.Fail), errorMsg = "Not debug mode."),
    TTS_ENGINE_LOAD_FAIL(CallbackStatusModel(2015, CallbackMsg.Fail), errorMsg = "TTS engine load fail."),
    SAVE_PHOTO_FAIL(CallbackStatusModel(2016, CallbackMsg.Fail), errorMsg = "Failed to save the photo."),
    UPLOAD_LOG_FAIL(CallbackStatusModel(2017, CallbackMsg.Fail), errorMsg = "Failed to upload log file. (Reason = %s)"),
    TTS_NOT_SUPPORTED_LANG(CallbackStatusModel(2018, CallbackMsg.Fail), errorMsg = "Language is not supported. (%s)"),
    WEB_VIEW_CONTAINER_NOT_SET(CallbackStatusModel(2019, CallbackMsg.Fail), "WebView container is not set."),
    UNAVAILABLE_EMAIL(CallbackStatusModel(2020, CallbackMsg.Fail), "Email is not available."),
    STT_ENGINE_ERROR(CallbackStatusModel(2021, CallbackMsg.Fail), "Speech to text engine error."),
    UNSUPPORTED_STT_ON_DEVICE(CallbackStatusModel(2022, CallbackMsg.Fail), "The speech recognition engine is not supported by the device.")
}
