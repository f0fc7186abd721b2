/*
 * Checks how the login screen reacts to each biometric outcome. open starts LoginActivity with
 * url_android and action extras and idles the main looper. sensor plays one prompt outcome through
 * ShadowBiometricPrompt and idles again, so that the callback's toast or started activity exists
 * before the asserts. A match opens the main screen with both extras and finishes login, while a
 * non-match or a lockout error shows a toast and stays. The password button, a user cancel, and
 * missing or unavailable biometrics all fall back to the main screen.
 */
package it.privodex

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(): LoginActivity {
        val intent = Intent(app, LoginActivity::class.java)
            .putExtra("url_android", "https://example.org/promo").putExtra("action", "DEEP_LINK")
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun sensor(answer: () -> Unit) {
        answer()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun promptShowsEvenWithoutBiometricHardware() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        open()
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals("Biometric login", prompt.title)
        assertEquals("Login using your biometric credential", prompt.subtitle)
        assertEquals("Use account password", prompt.negativeButtonText)
    }

    @Test
    fun matchingFingerOpensMainWithTheLaunchExtras() {
        val login = open()
        sensor { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("https://example.org/promo", next.getStringExtra("url_android"))
        assertEquals("DEEP_LINK", next.getStringExtra("action"))
        assertTrue(login.isFinishing)
        assertEquals("Authentication succeeded!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fingerThatDoesNotMatchStaysOnLogin() {
        val login = open()
        sensor { ShadowBiometricPrompt.failCurrentSessionOnce() }
        // A non-matching finger is reported as a failure, not an error, so the screen only shows a
        // toast and neither starts another screen nor finishes.
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun passwordButtonCancelOrNoBiometricsFallBackToMain() {
        // The first code comes from androidx.biometric and the others from the framework prompt.
        // Each pass opens a fresh login screen and expects the same fallback, whatever the message
        // text.
        for (error in listOf(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS,
                BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE)) {
            val login = open()
            sensor { ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "Unavailable") }
            assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
            assertTrue(login.isFinishing)
        }
    }

    @Test
    fun errorToastsItsMessageAndStaysOnLogin() {
        val login = open()
        sensor {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        }
        // The toast is the prefix "Authentication error: " followed by the error string the prompt
        // delivered, here giving "Authentication error: Too many attempts".
        assertEquals("Authentication error: Too many attempts", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }
}
