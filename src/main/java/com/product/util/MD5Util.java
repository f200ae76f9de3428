/*
 * Singleton helper that hashes value followed by key, using the named MessageDigest algorithm and
 * charset.
 */
package com.product.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/*
 * 摘要工具: value + key 的摘要, 小写十六进制
 */
public class MD5Util {

    private static final MD5Util instance = new MD5Util();

    public static MD5Util getInstance() {
        return instance;
    }

    public String getKeyedDigest(String value, String key, String algorithm, String charset) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            // Example: value "a" and key "b" digest the bytes of "ab", and HexFormat writes two
            // lowercase hex digits per byte. An unknown algorithm is rethrown as RuntimeException,
            // and an unknown charset name throws from Charset.forName.
            return HexFormat.of().formatHex(digest.digest((value + key).getBytes(Charset.forName(charset))));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
