/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one fixed key and
 * IV in both directions so that decrypt reverses encrypt. Ciphertext travels as single-line Base64
 * and plaintext as UTF-8.
 */
package com.syvano.webservice;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    public static String decrypt(String value) {
        try {
            Key key = createKey();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // NO_WRAP decoding expects the unbroken Base64 that encrypt produces.
            byte[] encrypted = Base64.decode(value, Base64.NO_WRAP);
            byte[] clearTextJavaStringAsBytes = cipher.doFinal(encrypted);
            String clearTextJavaString = new String(clearTextJavaStringAsBytes, "UTF-8");
            return clearTextJavaString;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as bad Base64, a wrong key or bad padding, prints the trace and
            // returns an empty string, so an empty result can mean either failure or empty
            // plaintext.
            return "";
        }
    }

    public static String encrypt(String value) {
        try {
            Key key = createKey();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] textJavaStringAsBytes = value.getBytes("UTF-8");
            byte[] encrypted = cipher.doFinal(textJavaStringAsBytes);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static Key createKey() throws Exception {
        // A new key spec is built on each call from the shared key bytes, and their length sets
        // the AES key size.
        return new SecretKeySpec(keyBytes, "AES");
    }

    private static final byte[] keyBytes = "PLACEHOLDER-KEY!".getBytes();
    private static final byte[] iv = new byte[16];
}
