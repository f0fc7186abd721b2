/*
 * Checks the encrypted preferences helper end to end, with the in-memory keystore provider
 * registered so that keys can be created and found under AndroidKeyStore. Values go in through put
 * and come back through get. The raw entries in MyPrefsFile must be two Base64 parts joined by the
 * separator, and neither part may hold the plain value.
 */
package it.privodex.security

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class SharedPrefUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun installPhoneKeystore() {
        // addProvider leaves a provider of the same name in place if one is already registered, so
        // running this before every test does not stack copies.
        Security.addProvider(AndroidKeyStoreProvider())
    }

    @Test
    fun putThenGetGivesTheValueBackStoredEncrypted() {
        SharedPrefUtils.put(app, "token", "s3cret")
        SharedPrefUtils.put(app, "user", "mario")
        assertEquals("s3cret", SharedPrefUtils.get(app, "token"))
        assertEquals("mario", SharedPrefUtils.get(app, "user"))

        val prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val stored = prefs.getString("token", null)!!
        // The pattern expects Base64 ciphertext, two spaces, two bars, two spaces, then the Base64
        // IV.
        assertTrue(stored.matches(Regex("[A-Za-z0-9+/=]+  \\|\\|  [A-Za-z0-9+/=]+")))
        assertFalse(stored.contains("s3cret"))
        assertNotEquals(stored, prefs.getString("user", null))
    }

    @Test
    fun missingOrNullValueReadsNull() {
        assertNull(SharedPrefUtils.get(app, "never"))
        SharedPrefUtils.put(app, "token", "s3cret")
        SharedPrefUtils.put(app, "token", null)
        assertNull(SharedPrefUtils.get(app, "token"))
    }

    @Test
    fun hasKeyRemoveStringAndInts() {
        SharedPrefUtils.put(app, "token", "s3cret")
        assertTrue(SharedPrefUtils.hasKey(app, "token"))
        assertTrue(SharedPrefUtils.removeString(app, "token"))
        assertFalse(SharedPrefUtils.hasKey(app, "token"))

        // A key that was never set reads as 0.
        assertEquals(0, SharedPrefUtils.getInt(app, "counter"))
        SharedPrefUtils.setInt(app, "counter", 3)
        assertEquals(3, SharedPrefUtils.getInt(app, "counter"))
    }

    @Test
    fun genericObjectRoundTripsAndNullKeepsThePrevious() {
        SharedPrefUtils.saveGenericObject(app, """{"id":1}""")
        SharedPrefUtils.saveGenericObject(app, null)
        assertEquals("""{"id":1}""", SharedPrefUtils.getGenericObject(app))
    }
}
