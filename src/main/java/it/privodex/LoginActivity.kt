/*
 * Gates the main screen behind a biometric prompt that opens as soon as the activity is created.
 * onCreate logs the device's biometric status, builds a prompt whose callbacks run on the main
 * thread, and starts authentication. Success, or one of the listed error codes, calls
 * navigateToMainActivity, which forwards the launching extras and closes this screen.
 */
package it.privodex

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.util.concurrent.Executor

class LoginActivity : FragmentActivity() {
    private val TAG = LoginActivity::class.java.simpleName
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    private lateinit var biometricManager: BiometricManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity)


        biometricManager = BiometricManager.from(this)
        // This only logs the status, because the prompt below is shown whatever it returns; an
        // unusable sensor shows up later as an error code in the callback.
        checkBiometricStatus(biometricManager)
        // The main executor runs every callback on the UI thread, so the toasts and startActivity
        // calls inside them need no thread switch.
        executor = ContextCompat.getMainExecutor(this)
        biometricPrompt = BiometricPrompt(
            this,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Also reached when the user taps the "Use account password" button or cancels,
                // or when the device has no usable biometrics: these go on to the main screen,
                // whose site asks for the account password. Other errors stay on this screen.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Toast.makeText(
                        applicationContext,
                        "Authentication error: $errString",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    if (errorCode in listOf(BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_NO_BIOMETRICS, BiometricPrompt.ERROR_HW_NOT_PRESENT,
                            BiometricPrompt.ERROR_HW_UNAVAILABLE))
                        navigateToMainActivity()
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)

                    // Navigation starts before the toast; the toast uses the application context,
                    // so it still shows after finish() closes this activity.
                    navigateToMainActivity()
                    Toast.makeText(
                        applicationContext,
                        "Authentication succeeded!",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

                // Called when a biometric is read but not recognised; the prompt stays open for
                // another try, so nothing navigates here.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(
                        applicationContext, "Authentication failed",
                        Toast.LENGTH_SHORT
                    )
                        .show()

                }
            })



        // The negative button text is required because device credentials are not offered; tapping
        // it ends in ERROR_NEGATIVE_BUTTON. With confirmation not required, a passive match such
        // as a face succeeds without an extra tap.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login")
            .setSubtitle("Login using your biometric credential")
            .setNegativeButtonText("Use account password")
            .setConfirmationRequired(false)
            .build()
        biometricPrompt.authenticate(promptInfo)
    }

    fun navigateToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // Copies the extras this activity was started with, such as url_android and action, so
        // MainActivity still receives them.
        intent.putExtras(getIntent())
        startActivity(intent)
        // Removes the login screen from the back stack, so Back from MainActivity does not return
        // to the prompt.
        finish()
    }

    /*
    * Check di autenticazione biometrica
    *
    * @param BiometricManager è un oggetto utilizzato per manipolare la biometria

    * setta i vari messaggi utilizzabili
    * */
    fun checkBiometricStatus(biometricManager: BiometricManager) {
        // Statuses not listed here, such as a required security update, fall through with nothing
        // logged.
        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                Log.e(TAG, "CheckBiometricStatus : App can use biometric authenticate")
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                Log.e(TAG, "CheckBiometricStatus : No biometric features available in this device ")

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                Log.e(TAG, "CheckBiometricStatus : Biometric features currently unavailable ")

            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->

                Log.e(
                    TAG,
                    "CheckBiometricStatus : The user has not enrolled with any biometric configuration"
                )
        }
    }


}
