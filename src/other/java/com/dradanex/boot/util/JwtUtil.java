/*
 * Builds Nimbus-backed Spring Security JWT encoders and decoders from an RSA JWK, loads that key
 * from a keystore, and reads JWT payloads without verifying them. The usual flow is loadKeystore,
 * then loadRSAKey on the result, then buildJwtEncoder (through generateJwkSource) or
 * buildJwtDecoder with the same RSAKey. Checked library failures are logged and rethrown as
 * IllegalArgumentException, so callers see a single unchecked exception type.
 */
package com.dradanex.boot.util;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.util.encrypt.BaseEncrypt;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import java.io.InputStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.lang.NonNull;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.util.Assert;

/**
 * @Description jwt工具类
 */
public class JwtUtil {
    private static final Logger log = LogManager.getLogger(JwtUtil.class);

    private JwtUtil() {
    }

    /**
     * 根据RSAKey构建jwt解码器（rsa公钥）
     *
     * @param rsaKey rsaKey
     * @return jwt解码器
     */
    public static JwtDecoder buildJwtDecoder(@NonNull RSAKey rsaKey) {
        // Spring's Assert throws IllegalArgumentException, so a null key fails with the same
        // exception type as a key conversion failure.
        Assert.notNull(rsaKey, "rsaKey为空");
        try {
            // Only the public half of the key is used, so the decoder can verify signatures but
            // never needs the private key.
            return NimbusJwtDecoder.withPublicKey(rsaKey.toRSAPublicKey()).build();
        } catch (JOSEException e) {
            log.error("jwtDecoder构建失败：", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 根据RSAKey构建jwt编码器（使用jwk）
     *
     * @param rsaKey rsaKey
     * @return jwt编码器
     */
    public static JwtEncoder buildJwtEncoder(@NonNull RSAKey rsaKey) {
        Assert.notNull(rsaKey, "rsaKey为空");
        // The encoder selects its signing key from a one-key JWK set built by generateJwkSource.
        JWKSource<SecurityContext> jwkSource = JwtUtil.generateJwkSource(rsaKey);
        return new NimbusJwtEncoder(jwkSource);
    }

    /**
     * 构建RSA秘钥
     *
     * @param keyStore keyStore密钥库对象
     * @param alias 别名
     * @param secret 证书密钥
     * @return rsa秘钥
     */
    public static RSAKey loadRSAKey(@NonNull KeyStore keyStore, String alias, @NonNull String secret) {
        // These checks run before the try block, so a blank alias or secret is rejected without
        // any keystore access.
        Assert.notNull(keyStore, "keyStore为空");
        Assert.hasText(alias, "alias为空");
        Assert.hasText(secret, "secret为空");
        try {
            // The secret is passed as the key entry's password when reading the key stored under
            // the given alias.
            return RSAKey.load(keyStore, alias, secret.toCharArray());
        } catch (Exception e) {
            log.error("rsaKey加载失败：", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 加载keystore
     *
     * @param keystoreStream 证书文件流
     * @param storeType Java密钥库(Java Key Store，JKS)KEY_STORE PKCS12
     * @param password            密钥库密钥
     * @param alias               证书别名
     * @param aliasPassword       证书别名密钥
     * @return 密钥库
     */
    public static KeyStore loadKeystore(@NonNull InputStream keystoreStream, String storeType, String password, String alias, String aliasPassword) {
        try {
            // The stream overload and the Resource overload both delegate to BaseEncrypt; this one
            // wraps the failure without adding a message.
            return BaseEncrypt.loadKeystore(keystoreStream, storeType, password, alias, aliasPassword);
        } catch (Exception e) {
            log.error("keystore加载失败：", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 加载keystore
     *
     * @param keystoreResource 证书文件
     * @param storeType        密钥类型
     * @param password         密钥库密钥
     * @param alias            证书别名
     * @param aliasPassword    证书别名密钥
     * @return 密钥库
     */
    public static KeyStore loadKeystore(@NonNull Resource keystoreResource, String storeType, @NonNull String password,
                                        String alias, String aliasPassword) {
        try {
            return BaseEncrypt.loadKeystore(keystoreResource, storeType, password, alias, aliasPassword);
        } catch (Exception e) {
            log.error("加载keystore失败：", e);
            throw new IllegalArgumentException("加载keystore失败", e);
        }
    }

    /**
     * 根据RSAKey构建jwk数据源
     *
     * @param rsaKey rsaKey
     * @return jwk数据源
     */
    public static JWKSource<SecurityContext> generateJwkSource(@NonNull RSAKey rsaKey) {
        // The set holds exactly this one key.
        JWKSet jwkSet = new JWKSet(rsaKey);
        // The lambda ignores the security context and lets the selector's matcher filter the
        // one-key set. The result is therefore either this key or an empty list.
        return (jwkSelector, context) -> jwkSelector.select(jwkSet);
    }

    /**
     * 解析jwt的payload（不校验签名），支持签名、无签名及加密格式
     *
     * @param jwtStr jwt串
     * @return payload的json
     */
    public static Map<String, Object> decode(String jwtStr) {
        // A null, empty or whitespace-only input returns an empty map instead of failing.
        if (CharSequenceUtil.isBlank(jwtStr)) {
            return Collections.emptyMap();
        }
        try {
            // The number of dot-separated parts selects the parser. split drops trailing empty
            // parts, so an unsigned "header.payload." yields 2 parts, a signed "h.p.s" yields 3,
            // and a five-part JWE yields 5.
            int infoSize = jwtStr.split("\\.").length;
            if (infoSize == 3) {
                return SignedJWT.parse(jwtStr).getPayload().toJSONObject();
            } else if (infoSize == 2) {
                return PlainJWT.parse(jwtStr).getPayload().toJSONObject();
            } else if (infoSize == 5) {
                EncryptedJWT encryptedJwt = EncryptedJWT.parse(jwtStr);
                // The encrypted token is not decrypted here, so its payload may be unset; in that
                // case an empty map is returned.
                return encryptedJwt.getPayload() == null ? Collections.emptyMap() : encryptedJwt.getPayload().toJSONObject();
            }
            // Any other part count (1, 4, 6 and so on) throws this exception. It is not a
            // ParseException, so it passes the catch below unwrapped.
            throw new IllegalStateException("暂不支持的jwt格式");
        } catch (ParseException e) {
            log.error("解密jwt失败", e);
            // A ParseException from any of the three parsers ends up here.
            throw new IllegalArgumentException("解密jwt失败：", e);
        }
    }
}
