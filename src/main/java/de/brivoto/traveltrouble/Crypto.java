/*
 * Turns a backup text into a small JSON envelope and back. encrypt draws a fresh salt and IV on
 * every call, and both directions get their Cipher from cipher, which derives the key from
 * password, salt and iteration count. The envelope stores that count, so decrypt uses the count
 * the file names, not ITERATIONS.
 */
package de.brivoto.traveltrouble;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Verschlüsselt Backups mit dem Backup-Passwort: Schlüssel per PBKDF2 (HMAC-SHA256) aus Passwort
 * und zufälligem Salt, AES-GCM mit zufälligem IV. Das Ergebnis ist ein kleines JSON mit Salt, IV
 * und Geheimtext in Base64.
 */
final class Crypto {

    private Crypto() {}

    /**
     * Applies only to new envelopes; older files stay readable after a change because each carries
     * its own count.
     */
    private static final int ITERATIONS = 120_000;

    static String encrypt(String text, String password) throws Exception {
        SecureRandom rnd = new SecureRandom();
        // A 16-byte salt and a 12-byte GCM nonce, random on each call, so encrypting the same text
        // twice gives different output.
        byte[] salt = new byte[16], iv = new byte[12];
        rnd.nextBytes(salt);
        rnd.nextBytes(iv);
        // GCM appends its 128-bit tag, so data is 16 bytes longer than the UTF-8 text.
        byte[] data = cipher(Cipher.ENCRYPT_MODE, password, salt, iv, ITERATIONS)
                .doFinal(text.getBytes(StandardCharsets.UTF_8));
        JSONObject o = new JSONObject();
        o.put("v", 1);
        o.put("iter", ITERATIONS);
        o.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        o.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        o.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        return o.toString();
    }

    /**
     * Any JSON or Base64 failure, such as a missing iter, becomes the first message; a wrong
     * password or altered data fails the tag check and becomes the second.
     */
    static String decrypt(String text, String password) throws Exception {
        byte[] salt, iv, data;
        int iter;
        try {
            JSONObject o = new JSONObject(text);
            iter = o.getInt("iter");
            salt = Base64.decode(o.getString("salt"), Base64.NO_WRAP);
            iv = Base64.decode(o.getString("iv"), Base64.NO_WRAP);
            data = Base64.decode(o.getString("data"), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new Exception("Die Datei ist kein verschlüsseltes Backup.");
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, password, salt, iv, iter).doFinal(data),
                    StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            throw new Exception("Falsches Passwort oder beschädigte Datei.");
        }
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv, int iter) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iter, 256)).getEncoded();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }
}
