/*
 * Decides how to answer an app-installed check. When the app is missing and the store option is
 * on, it asks the user in a non-cancelable dialog whether to open the store URL. Otherwise it
 * reports success or throws a not-installed error. Every dialog button ends the call through
 * handleException, so the callback gets an error even after the store opens.
 */
package cyrivia.plugin.app

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import cyrivia.plugin.app.AppPlugin.CheckAppInstalled
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus

/**
 * `checkAppIsInstalled`가 `false`일 때 스토어의 설치 페이지로 이동할지 묻는 Alert과 관련된 코드입니다.
 *
 * `AlertDialog`의 `positiveButton` 버튼을 누르면 `storeURL`로 이동하고, `negativeButton` 버튼을 누르면
 * 미설치 오류를 전달합니다.
 *
 * ---
 * > **호출 -->** [execute]
 *
 * @param appIsInstalled 확인하고자 하는 App의 설치 여부를 나타내는 값입니다.
 * @param checkAppInstalled 설치 여부 확인을 위해 전달받은 App의 정보와 옵션이 담긴 CheckAppInstalled 클래스 객체입니다.
 */
internal fun AppPlugin.executeStoreAction(
    appIsInstalled: Boolean,
    checkAppInstalled: CheckAppInstalled,
    callbackContext: CallbackContext,
) {
    // The store flow runs only when the app is missing and gotoStore is set. For example,
    // installed=true gives false, so the else branch reports success whatever gotoStore is.
    val gotoStore = appIsInstalled.not() && checkAppInstalled.gotoStore
    // In the else branch a missing app throws instead of answering the callback, which leaves
    // error reporting to the caller.
    when (gotoStore) {
        true -> {
            // A finishing activity cannot host the dialog, so the dialog is skipped.
            if (pluginActivity.isFinishing.not()) {
                // A message from the caller is used first. Otherwise the go_to_store_message
                // string resource, looked up by name, is formatted with the app name.
                val gotoStoreMessage = checkAppInstalled.gotoStoreMessage
                    ?: String.format(
                        pluginActivity.resources.getString(getResourceID("go_to_store_message", "string")),
                        checkAppInstalled.appName
                    )
                val builder = MaterialAlertDialogBuilder(pluginActivity).apply {
                    setTitle("")
                    setMessage(gotoStoreMessage)
                    setPositiveButton(android.R.string.ok) { _, _ ->
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            // If no installed app can handle this URL, startActivity below fails
                            // with ActivityNotFoundException.
                            data = Uri.parse(checkAppInstalled.storeURL)
                        }
                        // A missing handler becomes an EXCEPTION status and any other failure
                        // becomes UNKNOWN, with the exception text as the message.
                        runCatching { pluginActivity.startActivity(intent) }
                            .onFailure { e ->
                                handleException(
                                    AppPluginException(
                                        callbackStatus = if (e is ActivityNotFoundException) CallbackStatus.EXCEPTION
                                        else CallbackStatus.UNKNOWN,
                                        message = e.toString()
                                    ), callbackContext
                                )
                            }
                            .onSuccess {
                                // Opening the store still reports APP_NOT_INSTALLED, because the
                                // app is not installed yet at this point.
                                handleException(
                                    AppPluginException(
                                        pluginError = AppPluginError.APP_NOT_INSTALLED,
                                        message = String.format(
                                            AppPluginError.APP_NOT_INSTALLED.errorMsg,
                                            "User will install the app."
                                        )
                                    ), callbackContext
                                )
                            }
                    }
                }
                // Cancel reports the same not-installed error, with a message saying the user
                // declined the store.
                builder.setNegativeButton(android.R.string.cancel) { _, _ ->
                    handleException(
                        AppPluginException(
                            pluginError = AppPluginError.APP_NOT_INSTALLED,
                            message = String.format(
                                AppPluginError.APP_NOT_INSTALLED.errorMsg,
                                "User cancels go to store."
                            )
                        ), callbackContext
                    )
                }
                // Back presses and outside touches cannot close the dialog, so only one of the two
                // buttons answers the callback.
                builder.setCancelable(false)
                // getButton only finds the button after show() has created the dialog's views.
                builder.show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
            }
        }
        else -> {
            // gotoStore 옵션이 false일 때 appIsInstalled.not()이면 throw를 해야 함
            if (appIsInstalled) callbackContext.success()
            else throw AppPluginException(
                pluginError = AppPluginError.APP_NOT_INSTALLED,
                message = String.format(AppPluginError.APP_NOT_INSTALLED.errorMsg, "gotoStore option is false.")
            )
        }
    }
}
