/*
 * Reads a script of host events and plug-in calls and prints what each one produced. run() passes
 * every non-blank line not starting with # to step(). step() maps the first word to a PluginHost
 * event, or otherwise treats that word as an action name and the rest as its JSON arguments.
 * report() prints the result and then drains the side effects: started activities, a newly shown
 * dialog, the activity finishing, and the main web view's last JavaScript and URL.
 */
package cyrivia.plugin.app

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The start: does the host's part for AppPlugin and runs the calls in the file that -Dcalls names,
 * one a line (see the README), printing what each gave back. Run with
 * `mvn -q test -Dtest=ExampleHost -Dcalls=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private lateinit var host: PluginHost
    /**
     * Holds the dialog already reported, so report() prints each dialog only once. It starts as
     * whatever dialog is latest before the first step.
     */
    private var dialog = ShadowDialog.getLatestDialog()

    @Test
    fun run() {
        host = PluginHost()
        File(System.getProperty("calls")).forEachLine { line ->
            if (line.isNotBlank() && !line.startsWith("#")) {
                println("> $line")
                report(step(line.trim()))
            }
        }
    }

    private fun step(line: String): PluginHost.Result? {
        // Splits on the first space only, so "press ok" gives ("press", "ok") and JSON arguments
        // keep their spaces. A single word gets an empty rest.
        val (word, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        return when (word) {
            "press" -> host.press(if (rest == "ok") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
            "back" -> host.back()
            "touch" -> host.touch()
            "grant", "deny" -> host.answerPermission(word == "grant")
            "say" -> host.say(rest)
            "page" -> host.pageAnswers(rest)
            "sub" -> host.subFinishes(rest)
            // the device's engine starts up while the plug-in waits for it
            "speakTTS" -> host.settle { host.plugin.execute(word, rest.ifEmpty { "{}" }, host.callback); host.ttsReady() }
            else -> host.call(word, rest.ifEmpty { "{}" })
        }
    }

    private fun report(result: PluginHost.Result?) {
        when {
            // Null means the step settled on a dialog, a permission request, a question to the
            // page, the activity finishing or the timeout, so there is no result to print.
            result == null -> {}
            result.status == null -> println("success ${shorten(result.message)}")
            else -> println("error ${result.status.code}: ${result.message}")
        }
        // Drains every activity started since the last report. Permission requests are printed as
        // the permission names they ask for.
        while (true) {
            val started = shadowOf(host.activity).nextStartedActivity ?: break
            if (started.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                println("asks for ${started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()}")
            } else {
                println("started ${shorten(describe(started))}")
            }
        }
        val latest = ShadowDialog.getLatestDialog()
        // Printed only when a different dialog object, by identity, is showing.
        if (latest !== dialog && latest != null && latest.isShowing) {
            println("dialog \"${latest.findViewById<TextView>(android.R.id.message)?.text}\"")
        }
        dialog = latest
        if (host.activity.isFinishing) println("the app finishes")
        val page = shadowOf(host.mainWebView)
        page.lastEvaluatedJavascript?.let { println("page runs $it") }
        page.lastLoadedUrl?.let { println("page loads $it") }
        // Clears the shadow's last JavaScript and URL by reflection so the next report shows only
        // what the next step did. The URL is held in the field named lastUrl.
        ReflectionHelpers.setField(page, "lastEvaluatedJavascript", null)
        ReflectionHelpers.setField(page, "lastUrl", null)
    }

    /**
     * Long results such as base64 captures are cut to 400 characters, with the full length
     * appended.
     */
    private fun shorten(text: String) = if (text.length > 400) text.take(400) + "... (${text.length} characters)" else text

    /**
     * Renders the action, type, data and extras sorted by key. It recurses into nested intents
     * such as a chooser's EXTRA_INTENT and prints arrays by their contents.
     */
    private fun describe(intent: Intent): String {
        val extras = intent.extras?.let { bundle ->
            bundle.keySet().sorted().joinToString(", ") { key ->
                @Suppress("DEPRECATION")
                val value = bundle.get(key)
                "$key=" + if (value is Intent) "[${describe(value)}]" else if (value is Array<*>) value.contentToString() else "$value"
            }
        }
        return "action=${intent.action} type=${intent.type} data=${intent.data} extras={${extras ?: ""}}"
    }
}
