/*
 * Checks the launch path and the app's identity under Robolectric. launch starts the splash screen
 * from the launcher intent carrying url_android and action extras, advances the main looper one
 * second and returns the splash together with the activity it started. The tests check that the
 * extras reach the login screen only for the DEEP_LINK action. They also check that the main
 * screen loads url_android or else BuildConfig.baseUrl, and that Constant.info reports the
 * installed package name and version.
 */
package it.privodex

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(action: String): Pair<SplashActivity, Intent> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("url_android", "https://example.org/promo").putExtra("action", action)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Advancing one second lets a start that the splash posts with a delay of up to a second
        // run before nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return splash to shadowOf(splash).nextStartedActivity
    }

    @Test
    fun launcherOpensSplashThenLoginWithDeepLinkExtras() {
        assertEquals(SplashActivity::class.java.name,
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        val (splash, next) = launch("DEEP_LINK")
        assertTrue(splash.isFinishing)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals("https://example.org/promo", next.getStringExtra("url_android"))
        assertEquals("DEEP_LINK", next.getStringExtra("action"))

        // With action OPEN, neither extra reaches the next screen, even though the launch intent
        // carries url_android.
        val (_, other) = launch("OPEN")
        assertFalse(other.hasExtra("url_android") || other.hasExtra("action"))
    }

    @Test
    fun mainScreenLoadsUrlAndroidElseBaseUrl() {
        fun loaded(intent: Intent) = shadowOf(Robolectric.buildActivity(MainActivity::class.java, intent)
            .setup().get().findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("https://example.org/promo",
            loaded(Intent(app, MainActivity::class.java).putExtra("url_android", "https://example.org/promo")))
        assertEquals(BuildConfig.baseUrl, loaded(Intent(app, MainActivity::class.java)))
    }

    @Test
    fun appInfoIsTheInstalledPackage() {
        assertEquals("it.privodex", Constant.info.packageName)
        assertEquals("1.0.3", Constant.info.versionName)
    }
}
