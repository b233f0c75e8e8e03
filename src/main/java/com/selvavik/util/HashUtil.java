package com.selvavik.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash H of the SyncML md5 credential: the raw MD5 digest of the bytes, or of the text's UTF-8
 * bytes.
 */
public class HashUtil {

    public static byte[] hash(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] hash(byte[] data) {
        try {
            // MessageDigest.getInstance returns a new digest on each call, so concurrent callers
            // never share digest state.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
