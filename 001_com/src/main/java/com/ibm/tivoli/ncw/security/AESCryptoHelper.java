package com.ibm.tivoli.ncw.security;

import com.velvedex.wave.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the passwords in the webtop settings (data source definitions, SSL key store
 * pass phrases) and of the passwords sent to an ObjectServer.
 * <p>
 * The key is read from a key file: the Base64 text of a 16, 24 or 32 byte AES key. An encrypted
 * password is the Base64 text of a 16 byte initialisation vector followed by the AES/CBC
 * (PKCS5 padded) encryption of the UTF-8 password.
 */
public class AESCryptoHelper
{
    /**
     * CBC needs a fresh IV for each encryption. PKCS5 padding fills the text up to whole 16 byte
     * blocks.
     */
    protected static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The AES block size, and also the length of the IV that leads every encrypted password.
     */
    protected static final int IV_LENGTH = 16;

    private AESCryptoHelper()
    {
    }

    /**
     * @return the path of the webtop key file: the system property webtop.security.key, by
     *         default etc/security/keys/webtop.key under the profile root
     */
    public static String getWebtopSecurityKeyPath()
    {
        return Utility.expandPath("webtop.security.key", "%%/etc/security/keys/webtop.key");
    }

    /**
     * Decrypts a password from the webtop settings with the webtop key.
     */
    public static String decryptWebtopPassword(String encrypted) throws AESException
    {
        return decryptWebtopPasswordFIPS(encrypted, getWebtopSecurityKeyPath());
    }

    /**
     * Decrypts a password from the webtop settings with the key in the given key file.
     */
    public static String decryptWebtopPasswordFIPS(String encrypted, String keyPath) throws AESException
    {
        byte[] data;
        try
        {
            // trim drops whitespace around the text, such as a trailing newline, which the Base64
            // decoder would reject.
            data = Base64.getDecoder().decode(encrypted.trim());
        }
        catch (IllegalArgumentException IAEx)
        {
            throw new AESException("Encrypted password is not Base64 text", IAEx);
        }
        // Even an empty password encrypts to one 16 byte block, so a well-formed value is at least
        // 32 bytes (44 Base64 chars).
        if (data.length <= IV_LENGTH)
        {
            throw new AESException("Encrypted password is too short");
        }

        try
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, readKey(keyPath), new IvParameterSpec(data, 0, IV_LENGTH));
            // A wrong key or damaged data usually fails the padding check here with
            // BadPaddingException, a GeneralSecurityException.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException GSEx)
        {
            throw new AESException("Unable to decrypt password with the key " + keyPath, GSEx);
        }
    }

    /**
     * Encrypts a password for an ObjectServer connection with the webtop key.
     */
    public static String encryptObjectServerPassword(String plain) throws AESException
    {
        String keyPath = getWebtopSecurityKeyPath();
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each call, so the same password encrypts to different text every
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, readKey(keyPath), new IvParameterSpec(iv));
            // The output is the padded length: a 5 byte password gives 16 bytes, a 16 byte one
            // gives 32.
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

            // IV first, then cipher text, the layout decryptWebtopPasswordFIPS reads back; 16 + 16
            // bytes give 44 Base64 chars.
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(data);
        }
        catch (GeneralSecurityException GSEx)
        {
            throw new AESException("Unable to encrypt password with the key " + keyPath, GSEx);
        }
    }

    /**
     * The key file is read on every call, so a replaced key takes effect on the next encrypt or
     * decrypt.
     */
    protected static SecretKeySpec readKey(String keyPath) throws AESException
    {
        byte[] key;
        try
        {
            String text = new String(Files.readAllBytes(new File(keyPath).toPath()), StandardCharsets.US_ASCII);
            key = Base64.getDecoder().decode(text.trim());
        }
        catch (IOException IOEx)
        {
            throw new AESException("Unable to read the key file " + keyPath, IOEx);
        }
        catch (IllegalArgumentException IAEx)
        {
            throw new AESException("The key file " + keyPath + " does not hold Base64 text", IAEx);
        }
        // Only AES-128, -192 or -256 key sizes pass; any other length is refused here, before
        // Cipher.init sees it.
        if (key.length != 16 && key.length != 24 && key.length != 32)
        {
            throw new AESException("The key in " + keyPath + " is not 16, 24 or 32 bytes long");
        }
        return new SecretKeySpec(key, "AES");
    }
}
