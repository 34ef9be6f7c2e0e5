package com.dradanex.boot.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.text.CharSequenceUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;

/**
 * RSA工具类，密钥为Base64编码
 */
public class RsaUtil {

    private static final String ALGORITHM = "RSA";

    private RsaUtil() {
    }

    /**
     * 读取PKCS#8格式的私钥
     *
     * @param privateKey 私钥
     * @return 私钥
     * @throws GeneralSecurityException 密钥有误
     */
    public static PrivateKey convert2PrivateKey(String privateKey) throws GeneralSecurityException {
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey)));
    }

    /**
     * 读取PKCS#1格式的私钥
     *
     * @param privateKey 私钥
     * @return 私钥
     * @throws GeneralSecurityException 密钥有误
     */
    public static PrivateKey convert2PrivateKeyForPkcs1(String privateKey) throws GeneralSecurityException {
        RSAPrivateKey key = RSAPrivateKey.getInstance(Base64.decode(privateKey));
        return KeyFactory.getInstance(ALGORITHM).generatePrivate(new RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(),
                key.getPrivateExponent(), key.getPrime1(), key.getPrime2(), key.getExponent1(), key.getExponent2(), key.getCoefficient()));
    }

    /**
     * 读取X.509格式的公钥
     *
     * @param publicKey 公钥
     * @return 公钥
     * @throws GeneralSecurityException 密钥有误
     */
    public static PublicKey convert2PublicKey(String publicKey) throws GeneralSecurityException {
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey)));
    }

    /**
     * 读取PKCS#1格式的公钥
     *
     * @param publicKey 公钥
     * @return 公钥
     * @throws GeneralSecurityException 密钥有误
     */
    public static PublicKey convert2PublicKeyForPkcs1(String publicKey) throws GeneralSecurityException {
        RSAPublicKey key = RSAPublicKey.getInstance(Base64.decode(publicKey));
        return KeyFactory.getInstance(ALGORITHM).generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    /**
     * 签名
     *
     * @param privateKey 私钥
     * @param algorithm  签名算法
     * @param content    签名内容
     * @return Base64编码的签名
     */
    public static String sign(PrivateKey privateKey, String algorithm, String content) {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(privateKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encode(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("签名异常：" + e.getMessage(), e);
        }
    }

    /**
     * 验证签名
     *
     * @param publicKey 公钥
     * @param algorithm 签名算法
     * @param content   签名内容
     * @param sign      Base64编码的签名
     * @return 是否正确，签名为空或格式有误时为false
     */
    public static boolean verifySign(PublicKey publicKey, String algorithm, String content, String sign) {
        if (CharSequenceUtil.isBlank(sign)) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(publicKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign));
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("验证签名异常：" + e.getMessage(), e);
        }
    }
}
