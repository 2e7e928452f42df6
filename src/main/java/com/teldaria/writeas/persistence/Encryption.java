package com.teldaria.writeas.persistence;

import android.content.Context;
import android.net.Uri;

import com.teldaria.writeas.ProgressCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passphrase encryption of backups. A backup file is text: the PBKDF2 salt, the GCM IV and the
 * AES-GCM cipher text, each in Base64, joined by {@link #SEPARATOR}. GCM authenticates the text,
 * so a wrong passphrase fails with a BadPaddingException (AEADBadTagException).
 */
public class Encryption {
    /**
     * Base64 never produces ':', so splitting on it cannot cut inside a part.
     */
    private static final String SEPARATOR = ":";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int SALT_BYTES = 16;
    /**
     * The file stores only salt, IV and cipher text, so changing ITERATIONS, KEY_BITS or TAG_BITS
     * makes earlier backups undecryptable.
     */
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 100000;

    /**
     * Encrypts the text with a key derived from the passphrase, reporting three steps.
     *
     * @return the backup file's bytes
     */
    public static byte[] encrypt(String passphrase, String text, ProgressCallback progress)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, IOException {
        progress.publish("Deriving key...");
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_BYTES];
        // A fresh salt and IV on every call give a new key and IV each time, so the same
        // passphrase and text never give the same file.
        random.nextBytes(salt);
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, passphrase, salt, iv);

        progress.publish("Encrypting posts...");
        // doFinal appends the 16-byte tag, so the cipher text is the UTF-8 length plus 16; "[]"
        // gives 18 bytes.
        byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

        progress.publish("Encoding backup...");
        // The 16-byte salt encodes to 24 Base64 characters and the 12-byte IV to 16, so a file
        // starts with 24 characters, ':', 16 characters, ':'.
        String fileText = encode(salt) + SEPARATOR + encode(iv) + SEPARATOR + encode(cipherText);
        return fileText.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decrypts a backup file's text. Text that is not such a file fails with
     * ArrayIndexOutOfBoundsException (missing parts) or IllegalArgumentException (anything else).
     */
    public static String decrypt(String passphrase, String fileText)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, IOException {
        // trim drops a trailing newline an editor may add; the -1 limit keeps trailing empty
        // parts, so "a:b:" still yields three parts for the checks below.
        String[] parts = fileText.trim().split(SEPARATOR, -1);
        // Any character outside Base64 throws IllegalArgumentException here, before the length
        // checks run.
        byte[] salt = Base64.getDecoder().decode(parts[0]);
        byte[] iv = Base64.getDecoder().decode(parts[1]);
        byte[] cipherText = Base64.getDecoder().decode(parts[2]);
        // Too short a cipher text makes the cipher throw an unchecked ProviderException.
        if (parts.length != 3 || salt.length != SALT_BYTES || iv.length != IV_BYTES
                || cipherText.length < TAG_BITS / 8) {
            // An empty file splits into one part and fails on parts[1] before reaching this check.
            throw new IllegalArgumentException("Not a backup file");
        }
        Cipher cipher = getCipher(Cipher.DECRYPT_MODE, passphrase, salt, iv);
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }

    private static Cipher getCipher(int mode, String passphrase, byte[] salt, byte[] iv)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        // The same passphrase and salt always derive the same key, which is what lets decrypt
        // rebuild it from the stored salt.
        PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(keySpec).getEncoded();
        // Clears the password held by the spec once the key exists; the passphrase String itself
        // is untouched.
        keySpec.clearPassword();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Decrypt must use the same IV and tag length as encrypt, or the tag check fails.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Writes the bytes to a document, replacing what it held.
     */
    public static void writeToUri(Context context, Uri uri, byte[] bytes) throws IOException {
        // "wt" truncates the document first, so a shorter backup written over a longer file leaves
        // none of the old bytes behind.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(bytes);
        }
    }

    public static String readFromUri(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoding happens only after every byte is read, so a multi-byte character split
            // across two 8192-byte reads is kept whole.
            return bytes.toString("UTF-8");
        }
    }
}
