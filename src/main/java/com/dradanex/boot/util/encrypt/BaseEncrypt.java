package com.dradanex.boot.util.encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * 加解密基础类
 */
public abstract class BaseEncrypt {

    /**
     * 字符集
     */
    protected static final Charset CHARSET = StandardCharsets.UTF_8;

    private static final Provider DEFAULT_PROVIDER = new BouncyCastleProvider();

    protected BaseEncrypt() {
    }

    /**
     * 加密，结果为Base64
     *
     * @param key        密钥
     * @param provider   加密提供者，为空时使用BouncyCastle
     * @param iv         向量，可为空
     * @param cipherType 加解密算法/工作模式/填充方式
     * @param content    原始内容
     * @return 加密后的内容
     * @throws Exception 加密异常
     */
    protected static String encrypt(Key key, Provider provider, String iv, String cipherType, String content) throws Exception {
        Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, key, provider, iv, cipherType);
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(CHARSET)));
    }

    /**
     * 解密
     *
     * @param key        密钥
     * @param provider   加密提供者，为空时使用BouncyCastle
     * @param iv         向量，可为空
     * @param cipherType 加解密算法/工作模式/填充方式
     * @param content    加密的内容（Base64）
     * @return 原始内容
     * @throws Exception 解密异常
     */
    protected static String decrypt(Key key, Provider provider, String iv, String cipherType, String content) throws Exception {
        Cipher cipher = initCipher(Cipher.DECRYPT_MODE, key, provider, iv, cipherType);
        return new String(cipher.doFinal(Base64.getDecoder().decode(content)), CHARSET);
    }

    /**
     * 加载密钥库
     *
     * @param keystoreStream 密钥库文件流
     * @param type           密钥库类型
     * @param password       密钥库口令
     * @param alias          别名
     * @param secret         密钥
     * @return KeyStore
     * @throws Exception 加载异常
     */
    public static KeyStore loadKeystore(InputStream keystoreStream, String type, String password, String alias, String secret) throws Exception {
        Assert.hasText(password, "password为空");
        Assert.hasText(alias, "alias为空");
        Assert.hasText(secret, "secret为空");
        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(keystoreStream, password.toCharArray());
        return keyStore;
    }

    /**
     * 加载密钥库
     *
     * @param keystore 密钥库资源
     * @param type     密钥库类型
     * @param password 密钥库口令
     * @param alias    别名
     * @param secret   密钥
     * @return KeyStore
     * @throws Exception 加载异常
     */
    public static KeyStore loadKeystore(Resource keystore, String type, String password, String alias, String secret) throws Exception {
        Assert.isTrue(keystore.exists(), "keystore不存在");
        try (InputStream keystoreStream = keystore.getInputStream()) {
            return loadKeystore(keystoreStream, type, password, alias, secret);
        } catch (IOException e) {
            throw new IllegalArgumentException("加载keystore失败", e);
        }
    }

    private static Cipher initCipher(int mode, Key key, Provider provider, String iv, String cipherType) throws Exception {
        Cipher cipher = Cipher.getInstance(cipherType, provider == null ? DEFAULT_PROVIDER : provider);
        if (iv == null) {
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, new IvParameterSpec(iv.getBytes(CHARSET)));
        }
        return cipher;
    }
}
