/*
 * Keeps values in one private SharedPreferences file, passing strings through CryptographyManager
 * from API 23 (M) onward before they are stored. put and get pick the path by SDK level: below M
 * strings are written and read as plain text, while from M saveSecureData writes a combined
 * ciphertext and IV string that getSecretDataSaved splits and decrypts under the same alias.
 * Integer helpers and key removal work on the same file directly. A separate RSA path backed by
 * AndroidKeyStore finds or generates a key pair under ALIAS and Base64-encodes its cipher output.
 */
package it.privodex.security

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.security.auth.x500.X500Principal

@Suppress("unused", "SENSELESS_COMPARISON", "DEPRECATION")
object SharedPrefUtils {
    private val TAG = SharedPrefUtils::class.java.simpleName
    /**
     * Used to turn strings into bytes before RSA encryption and to turn the bytes back into text
     * after decryption.
     */
    val ENCODING: Charset = Charset.forName("UTF-8")
    private const val TYPE_RSA = "RSA"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val CYPHER = "RSA/ECB/PKCS1Padding"
    /**
     * Serves both as the AndroidKeyStore alias for the RSA pair and as the keyName that put and
     * get pass to CryptographyManager.
     */
    private const val ALIAS = "MY_APP"
    val PREFS_NAME = "MyPrefsFile"
    /**
     * Every helper calls this again, so all reads and writes go to the single PREFS_NAME file in
     * private mode.
     */
    fun getSharedPref(context: Context): SharedPreferences? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun hasKey(context: Context, keyName: String): Boolean {
        val sharedPref = getSharedPref(context)
        return sharedPref?.contains(keyName) ?: false
    }

    fun removeString(context: Context, keyName: String): Boolean {
        val sharedPref = getSharedPref(context)
        // apply() updates the in-memory map at once and writes to disk in the background, so the
        // contains check on the next line already sees the removal.
        sharedPref?.edit()?.remove(keyName)?.apply()
        return sharedPref?.contains(keyName) == false
    }

    fun setInt(context: Context, keyName: String, counter: Int) {
        val sharedPref = getSharedPref(context)
        val editor = sharedPref?.edit()
        editor?.putInt(keyName, counter)
        editor?.apply()
    }

    fun getInt(context: Context, keyName: String): Int? {
        val sharedPref = getSharedPref(context)
        // A missing key reads as 0, so callers cannot tell an absent value from a stored zero; the
        // result is null only when the preferences object is null.
        return sharedPref?.getInt(keyName, 0)
    }

    @SuppressLint("NewApi")
    fun put(ctx: Context, key: String, value: String?) {
        val sharedPref = getSharedPref(ctx)
        if (value == null) {
            // Writing a null string removes the entry, so a later get returns null.
            sharedPref?.edit()?.putString(key, null)?.apply()
        } else {
            try {
                // The else-if covers every level at or above M, so exactly one branch runs. For
                // example, API 21 stores plain text and API 30 stores ciphertext.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    sharedPref?.edit()?.putString(key, value)?.apply()
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    saveSecureData(ctx, ALIAS, key, value)
                }
            } catch (e: Exception) {
                // A failure during encryption is only printed, so put returns normally and nothing
                // new is written for the key.
                e.printStackTrace()
            }
        }
    }

    fun get(ctx: Context, key: String): String? {
        val sharedPref = getSharedPref(ctx)
        // A missing key reads as "", which TextUtils.isEmpty turns into a null result. Decryption
        // is only attempted when some text is stored.
        var data = sharedPref?.getString(key, "")
        if (TextUtils.isEmpty(data)) {
            return null
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return data
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            data = getSecretDataSaved(ctx, ALIAS, key)
        }
        return data
    }

    var cryptographyManager: CryptographyManagerObj.CryptographyManager? = CryptographyManagerObj.CryptographyManager()

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun saveSecureData(context: Context, keyName: String, stringName: String, textToEncrypt: String) {
        // The result of encryptData carries both the ciphertext and the initialization vector.
        // Both must be kept, because decryption needs the same IV.
        val cipher = cryptographyManager?.getInitializedCipherForGenericEncryption(true, keyName)
        val encryptedResponse =
            cryptographyManager?.encryptData(textToEncrypt, cipher!!)
        // Each part is turned into text with byteArrayToString, and getSecretDataSaved turns it
        // back with stringToByteArray.
        val encryptedData = encryptedResponse?.ciphertext
        val initializationVector =
            encryptedResponse?.initializationVector
        val sharedPref = getSharedPref(context)
        // Stored as "<ciphertext>  ||  <iv>"
        sharedPref?.edit()?.putString(
            stringName,
            encryptedData?.let { cryptographyManager?.byteArrayToString(it) }.toString() + "  ||  " +
                    initializationVector?.let { cryptographyManager?.byteArrayToString(it) }
        )
            ?.apply()
    }

    /**
     * Reads the stored entry twice, once to get the IV part through extractIv and once to get the
     * ciphertext through extractEncryptedContent. The layout written by saveSecureData and those
     * two parsers must therefore change together. If either part is missing, an empty byte array
     * is used in its place.
     */
    fun getSecretDataSaved(context: Context, keyName: String, sharedName: String): String {
        val sharedPref = getSharedPref(context)
        val savedIV =
            sharedPref?.getString(sharedName, "")?.let { cryptographyManager?.extractIv(it) }
        val initializationVector =
            savedIV?.let { cryptographyManager?.stringToByteArray(it) } ?: ByteArray(0)
        val savedCiphertext =
            sharedPref?.getString(sharedName, "")?.let { cryptographyManager?.extractEncryptedContent(it) }
        val ciphertext =
            savedCiphertext?.let { cryptographyManager?.stringToByteArray(it) } ?: ByteArray(0)
        val cipher =
            cryptographyManager?.getInitializedCipherForGenericDecryption(keyName, initializationVector)
        return cryptographyManager?.decryptData(ciphertext, cipher!!).toString()
    }


    /**
     * The preference key under which saveGenericObject and getGenericObject keep their single
     * string.
     */
    val CHIAVE_OGGETTO_GENERICO = "MyObject"

    fun saveGenericObject(context: Context, genericObj: String?) {
        // Skipping null leaves any earlier value in place. Calling put with null would instead
        // remove the entry.
        if (genericObj != null)
            put(context, CHIAVE_OGGETTO_GENERICO, genericObj)
    }


    fun getGenericObject(context: Context): String? {
        val obj = get(context, CHIAVE_OGGETTO_GENERICO)
        // An empty string is treated the same as an absent value.
        return if (obj.isNullOrEmpty()) {
            null
        } else {
            obj
        }
    }


    /**
     * Encrypts with the public key taken from the keystore entry's certificate and returns Base64
     * text. The result is null when no key entry is available or when any exception is logged.
     */
    private fun encryptString(context: Context, toEncrypt: String): String? {
        try {
            val privateKeyEntry = getPrivateKey(context)
            val output: String?
            if (privateKeyEntry != null) {
                val publicKey = privateKeyEntry.certificate.publicKey
                val inputCipher = Cipher.getInstance(CYPHER)
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey)
                val outputStream = ByteArrayOutputStream()
                val cipherOutputStream = CipherOutputStream(outputStream, inputCipher)
                cipherOutputStream.write(toEncrypt.toByteArray(ENCODING))
                // Closing the CipherOutputStream finishes the cipher and flushes the RSA block.
                // Reading outputStream before this point would give incomplete bytes.
                cipherOutputStream.close()
                val vals = outputStream.toByteArray()
                output = Base64.encodeToString(vals, Base64.DEFAULT)
            } else {
                output = null
            }
            return output
        } catch (e: Exception) {
            Log.e(TAG, Log.getStackTraceString(e))
            return null
        }
    }

    /**
     * Reverses encryptString: Base64-decodes the text, then decrypts it with the private key of
     * the same entry. Returns null on a missing entry or on any exception.
     */
    private fun decryptString(context: Context, encrypted: String?): String? {
        try {
            val privateKeyEntry = getPrivateKey(context)

            val output: String?
            if (privateKeyEntry != null) {
                val privateKey = privateKeyEntry.privateKey
                val outputCipher = Cipher.getInstance(CYPHER)
                outputCipher.init(Cipher.DECRYPT_MODE, privateKey)
                val cipherInputStream = CipherInputStream(
                    ByteArrayInputStream(
                        Base64.decode(encrypted, Base64.DEFAULT)
                    ), outputCipher
                )
                val values = ArrayList<Byte>()
                var nextByte: Int
                // Reads the decrypted stream one byte at a time until it returns -1, then copies
                // the collected bytes into an array for decoding as ENCODING text.
                while (cipherInputStream.read().also { nextByte = it } != -1) {
                    values.add(nextByte.toByte())
                }
                val bytes = ByteArray(values.size)
                for (i in bytes.indices) {
                    bytes[i] = values[i]
                }
                output = String(bytes, 0, bytes.size, ENCODING)
            } else {
                output = null
            }
            return output
        } catch (e: Exception) {
            Log.e(TAG, Log.getStackTraceString(e))
            return null
        }
    }

    @Throws(
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        IOException::class,
        UnrecoverableEntryException::class
    )
    /**
     * Loads AndroidKeyStore with a null parameter and looks up ALIAS. When nothing is stored
     * there, it generates a pair and looks the alias up again. Returns null if generation fails or
     * if the entry is not a private key entry.
     */
    private fun getPrivateKey(context: Context): KeyStore.PrivateKeyEntry? {
        val keyStore = KeyStore.getInstance(KEYSTORE)
        keyStore.load(null)
        var entry = keyStore.getEntry(ALIAS, null)

        if (entry == null) {
            Log.w(TAG, "No key found under alias: $ALIAS")
            Log.w(TAG, "Generating new key...")
            try {
                createKeys(context)
                // A freshly loaded KeyStore instance is used for the second lookup of the entry
                // just generated.
                val newKeyStore = KeyStore.getInstance(KEYSTORE)
                newKeyStore.load(null)
                entry = newKeyStore.getEntry(ALIAS, null)

                if (entry == null) {
                    Log.w(TAG, "Generating new key failed...")
                    return null
                }
            } catch (e: NoSuchProviderException) {
                Log.w(TAG, "Generating new key failed...")
                e.printStackTrace()
                return null
            } catch (e: InvalidAlgorithmParameterException) {
                Log.w(TAG, "Generating new key failed...")
                e.printStackTrace()
                return null
            }

        }

        // Any other entry type under ALIAS, such as a secret-key entry, makes this return null
        // instead of a key pair.
        if (entry !is KeyStore.PrivateKeyEntry) {
            Log.w(TAG, "Not an instance of a PrivateKeyEntry")
            Log.w(TAG, "Exiting signData()...")
            return null
        }

        return entry
    }

    @SuppressLint("NewApi")
    @Throws(
        NoSuchProviderException::class,
        NoSuchAlgorithmException::class,
        InvalidAlgorithmParameterException::class
    )
    /**
     * Builds a spec that depends on the SDK level. Below M it uses KeyPairGeneratorSpec with
     * subject CN=ALIAS. From M it uses KeyGenParameterSpec for encrypt and decrypt, with ECB block
     * mode and PKCS1 padding to match CYPHER. Only the side effect of generating the pair matters;
     * the pair itself is only logged.
     */
    private fun createKeys(context: Context) {
        val keySpec: AlgorithmParameterSpec?

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            keySpec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(ALIAS)
                .setSubject(X500Principal("CN=$ALIAS"))
                .setSerialNumber(BigInteger.valueOf(1337))
                .build()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val builder = KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
            )

            builder.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            builder.setKeySize(512)
            keySpec = builder.build()
        } else {
            keySpec = null
        }

        // Naming the AndroidKeyStore provider makes generateKeyPair store the pair under the
        // spec's alias, which is where getPrivateKey then finds it.
        val keyPairGen =KeyPairGenerator.getInstance(TYPE_RSA, KEYSTORE)

        keyPairGen.initialize(keySpec)

        val keyPair = keyPairGen.generateKeyPair()

        Log.d(TAG, "Public Key is: " + keyPair.public.toString())
    }
}
