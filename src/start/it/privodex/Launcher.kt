/*
 * Screens are walked one after another: each pass builds the activity named by the current intent,
 * prints it, and answers a biometric prompt if one is showing. It then lets the main looper run
 * and follows the activity that the screen started. The walk ends at the first screen that starts
 * nothing.
 */
package it.privodex

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The start under Robolectric, not a test: plays the phone's launcher (the MAIN/LAUNCHER intent
 * from the manifest, with the extras of a tapped push: -Daction, -Durl_android) and the
 * fingerprint sensor (-Dsensor=match|nomatch|cancel), and prints each screen that opens.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply {
            System.getProperty("action")?.let { putExtra("action", it) }
            System.getProperty("url_android")?.let { putExtra("url_android", it) }
        }
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(next.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(screen, next).setup().get()
            println("Screen: ${screen.simpleName} ${next.extras ?: ""}")
            // Only a prompt that is current right after setup is answered; a screen without one is
            // just printed and idled.
            ShadowBiometricPrompt.getCurrentPrompt()?.let { prompt ->
                println("  Prompt: ${prompt.title} / ${prompt.subtitle} [${prompt.negativeButtonText}]")
                answer(prompt, System.getProperty("sensor", "match"))
            }
            (activity as? MainActivity)?.let {
                println("  Loads: ${shadowOf(it.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
            }
            // One second of simulated time lets work posted with a delay of up to a second run
            // before the started activity and the latest toast are read.
            looper.idleFor(Duration.ofSeconds(1))
            ShadowToast.getTextOfLatestToast()?.let { println("  Toast: $it") }
            // Clearing the toast keeps this screen's toast from being printed again under the next
            // screen.
            ShadowToast.reset()
            next = shadowOf(activity).nextStartedActivity
        }
    }

    private fun answer(prompt: android.hardware.biometrics.BiometricPrompt, sensor: String) {
        println("  Sensor: $sensor")
        // Any value other than match or nomatch, cancel included, takes the negative-button path.
        when (sensor) {
            "match" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            "nomatch" -> ShadowBiometricPrompt.failCurrentSessionOnce()
            // The user taps "Use account password" instead of touching the sensor.
            else -> ReflectionHelpers.getField<DialogInterface.OnClickListener>(
                ReflectionHelpers.getField(prompt, "mNegativeButtonInfo"), "listener"
            ).onClick(null, DialogInterface.BUTTON_NEGATIVE)
        }
        // Idling runs the callbacks posted by the prompt answer, so the screen's reaction, such as
        // a toast or a started activity, is in place before the loop reads it.
        looper.idle()
    }
}
