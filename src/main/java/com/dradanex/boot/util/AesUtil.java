/*
 * Supplies AES encryption and decryption in CBC mode with PKCS7 padding on top of the inherited
 * BaseEncrypt helpers. Each method turns the string key into a key spec using the inherited
 * CHARSET, passes null as the second argument, and wraps any failure in a RuntimeException that
 * keeps the cause.
 */
package com.dradanex.boot.util;

import com.dradanex.boot.util.encrypt.BaseEncrypt;

import javax.crypto.spec.SecretKeySpec;

/**
 * 获取AES加密/解密算法
 *
 */
public class AesUtil extends BaseEncrypt {

    /**
     * Only the static methods are meant to be used.
     */
    private AesUtil() {}

    /**
     * 加密算法
     */
    private static final String ENCRYPT_ALGORITHM = "AES";

    /**
     * 加解密算法/工作模式/填充方式
     */
    private static final String CIPHER_TYPE = "AES/CBC/PKCS7Padding";

    /**
     * AES加密
     * @param secretKey 密钥
     * @param iv 向量
     * @param originContent 原始内容
     */
    public static String encrypt(String secretKey, String iv, String originContent) {
        // The key's byte length in CHARSET sets the AES key size, so it must be 16, 24 or 32
        // bytes. The key is built outside the try, so errors here are thrown unwrapped.
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(CHARSET), ENCRYPT_ALGORITHM);
        try {
            return encrypt(key, null, iv, CIPHER_TYPE, originContent);
        } catch (Exception e) {
            throw new RuntimeException("数据加密失败：", e);
        }
    }

    /**
     * AES解密
     * @param secretKey 密钥
     * @param iv 向量
     * @param instanceContent 加密的内容
     */
    public static String decrypt(String secretKey, String iv, String instanceContent) {
        // Built the same way as in encrypt, so the same key is needed to decrypt.
        SecretKeySpec key = new SecretKeySpec(secretKey.getBytes(CHARSET), ENCRYPT_ALGORITHM);
        try {
            return decrypt(key, null, iv, CIPHER_TYPE, instanceContent);
        } catch (Exception e) {
            throw new RuntimeException("数据解密失败：", e);
        }
    }
}
