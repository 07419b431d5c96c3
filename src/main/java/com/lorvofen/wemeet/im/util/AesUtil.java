/*
 * Encrypts a string with AES in CFB mode without padding and returns the result as Base64 text,
 * and decrypt reverses that. Both methods build the cipher the same way from the bytes of pwd and
 * the shared iv array, so text from encrypt decrypts only with the same pwd. Any exception is
 * printed and turned into a null return.
 */
package com.lorvofen.wemeet.im.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    private static final byte[] iv = new byte[]{0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00};

    public static String encrypt(String text, String pwd) throws Exception {

        try {

            IvParameterSpec zeroIv = new IvParameterSpec(iv);

            // With CFB and no padding the ciphertext has the same byte length as the input, so 5
            // bytes of text encrypt to 5 bytes before Base64.
            Cipher cipher = Cipher.getInstance("AES/CFB/NOPADDING");

            // AES accepts keys of only 16, 24 or 32 bytes, so any other byte length of pwd makes
            // init throw and the method return null.
            SecretKeySpec key = new SecretKeySpec(pwd.getBytes(), "AES");

            cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);

            byte[] encryptedData = cipher.doFinal(text.getBytes());

            String result = Base64.encodeToString(encryptedData, Base64.DEFAULT);

            return result;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

    }

    public static String decrypt(String text, String pwd) throws Exception {

        try {

            IvParameterSpec zeroIv = new IvParameterSpec(iv);

            // The Base64.DEFAULT flag matches the one encrypt uses, so the line breaks it may add
            // are accepted here.
            byte[] encryptedData = Base64.decode(text.getBytes(), Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CFB/NOPADDING");

            SecretKeySpec key = new SecretKeySpec(pwd.getBytes(), "AES");

            cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);

            byte[] decryptedData = cipher.doFinal(encryptedData);

            String result = new String(decryptedData, "UTF-8");

            return result;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

    }

}
