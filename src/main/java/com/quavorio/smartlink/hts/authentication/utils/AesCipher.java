/*
 * A single lazily created instance. Each encrypt call builds a new Cipher, while one SecureRandom
 * is shared for all IVs. The receiver must split off the first 16 decoded bytes as the IV before
 * decrypting the rest.
 */
package com.quavorio.smartlink.hts.authentication.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the fields the app sends to its backend: AES-128 in CBC mode with PKCS#5 padding under
 * the key the backend shares. Each value gets a fresh random IV, sent in front of the cipher text;
 * the result is Base64 text without line breaks.
 */
public class AesCipher {

    /**
     * AES-128 needs exactly 16 key bytes; any other length makes cipher.init throw.
     */
    private static final byte[] KEY = "Qv7#smartlink!26".getBytes(StandardCharsets.US_ASCII);
    private static AesCipher instance;

    private final SecureRandom random = new SecureRandom();

    private AesCipher() {
    }

    public static synchronized AesCipher getInstance() {
        if (instance == null) {
            instance = new AesCipher();
        }
        return instance;
    }

    public String encrypt(String plainText) throws Exception {
        // A new 16-byte IV on each call, matching the AES block size, so equal inputs encrypt
        // differently.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        // PKCS#5 padding always adds 1 to 16 bytes. A 10-byte value becomes 16 cipher bytes, and
        // with the IV 32 bytes, which is 44 Base64 characters; a 16-byte value becomes 32 cipher
        // bytes.
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
