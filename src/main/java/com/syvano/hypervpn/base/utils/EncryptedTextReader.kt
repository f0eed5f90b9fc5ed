/*
 * Decrypts Base64 text with AES/CBC using a fixed key and IV, then splits the plaintext into
 * lines. decryptLines hands its input to AesCipher.decrypt, which re-initialises one shared Cipher
 * on each call.
 */
package com.syvano.hypervpn.base.utils

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedTextReader {
    companion object {
        fun decryptLines(context: Context, originalData: String): List<String> {
            val linesRaw = AesCipher.decrypt(originalData)
            // Splits on "\n" only, so any "\r" stays at the end of a line.
            return TextUtils.split(linesRaw, "\n").asList()
        }
    }

    class AesCipher {
        companion object {
            private val keyString = "AES_KEY_PLACEHOLDER_000000000000"
            private val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            /**
             * The 32-character key string gives 32 bytes, so AES-256 is used.
             */
            private val keySpec = SecretKeySpec(keyString.toByteArray(), "AES")
            private val ivSpec = createIvSpec()

            fun decrypt(encryptedData: String?): String {
                // Re-initialising before each call resets the cipher, so every message starts from
                // the same IV.
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
                val originalData: ByteArray = Base64.decode(encryptedData, Base64.DEFAULT)
                // doFinal removes the PKCS5 padding and throws if the data or padding is invalid.
                return String(cipher.doFinal(originalData))
            }

            fun createIvSpec(): AlgorithmParameterSpec {
                return IvParameterSpec("0000000000000000".toByteArray())
            }
        }
    }
}
