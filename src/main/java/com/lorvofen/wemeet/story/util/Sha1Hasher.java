/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and returns the raw 20-byte array, not hex
 * text.
 */
package com.lorvofen.wemeet.story.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher {

    public static byte[] hash(String value) throws NoSuchAlgorithmException,UnsupportedEncodingException
    {
        byte[] btInput = value.getBytes("utf-8");
        MessageDigest mdInst = MessageDigest.getInstance("sha1");
        return mdInst.digest(btInput);
    }
}
