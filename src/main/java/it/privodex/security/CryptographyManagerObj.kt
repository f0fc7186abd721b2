/*
 * Encryption takes a cipher from getInitializedCipherForGenericEncryption, where getSecretKey may
 * create a 256-bit key. encryptData returns the ciphertext together with the random IV that the
 * cipher picked, and byteArrayToString Base64-encodes both for storage. Decryption reverses the
 * steps: extractEncryptedContent and extractIv split the stored text, and stringToByteArray
 * decodes both halves. The IV then goes into getInitializedCipherForGenericDecryption, and that
 * cipher goes to decryptData. Both directions convert text with SharedPrefUtils.ENCODING.
 */
package it.privodex.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object CryptographyManagerObj {

    class EncryptedData(val ciphertext: ByteArray, val initializationVector: ByteArray)

    /**
     * AES/GCM through secret keys that the Android keystore keeps under the names that the
     * callers give.
     */
    class CryptographyManager {
        private val ANDROID_KEYSTORE = "AndroidKeyStore"
        private val TRANSFORMATION = "AES/GCM/NoPadding"
        // SharedPrefUtils.saveSecureData joins the two halves with it.
        private val SEPARATOR = "  ||  "

        /** createKeyIfMissing: a key missing under keyName is generated rather than refused. */
        fun getInitializedCipherForGenericEncryption(createKeyIfMissing: Boolean, keyName: String): Cipher =
            Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, getSecretKey(keyName, createKeyIfMissing))
            }

        fun getInitializedCipherForGenericDecryption(keyName: String, initializationVector: ByteArray): Cipher =
            Cipher.getInstance(TRANSFORMATION).apply {
                // The IV must be the one that the encrypting cipher produced for this ciphertext.
                // With another IV or key, or with altered bytes, the GCM tag check makes doFinal
                // in decryptData throw. Decryption never creates a key, so a name with no key
                // behind it throws KeyStoreException.
                init(Cipher.DECRYPT_MODE, getSecretKey(keyName, false), GCMParameterSpec(128, initializationVector))
            }

        fun encryptData(plaintext: String, cipher: Cipher) =
            EncryptedData(cipher.doFinal(plaintext.toByteArray(SharedPrefUtils.ENCODING)), cipher.iv)

        fun decryptData(ciphertext: ByteArray, cipher: Cipher): String? =
            String(cipher.doFinal(ciphertext), SharedPrefUtils.ENCODING)

        fun byteArrayToString(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

        fun stringToByteArray(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)

        /**
         * With no separator in the text, extractEncryptedContent and extractIv both return the
         * whole string; for "AAAA  ||  BBBB" they give "AAAA" and "BBBB".
         */
        fun extractEncryptedContent(saved: String) = saved.substringBefore(SEPARATOR)

        fun extractIv(saved: String) = saved.substringAfter(SEPARATOR)

        private fun getSecretKey(keyName: String, createIfMissing: Boolean): SecretKey {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // load(null) must run before the keystore can be read; a key already stored under the
            // name is returned whether or not createIfMissing is set.
            keyStore.getKey(keyName, null)?.let { return it as SecretKey }
            if (!createIfMissing) throw KeyStoreException("No key under $keyName")

            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            keyGenerator.init(
                KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
            )
            return keyGenerator.generateKey()
        }
    }
}
