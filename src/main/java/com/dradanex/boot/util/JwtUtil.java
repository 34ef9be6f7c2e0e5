package com.dradanex.boot.util;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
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

import org.slf4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.lang.NonNull;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.util.Assert;

public class JwtUtil {

    private static final Logger logger = CloudtBootLoggerFactory.BOOT.getLogger(JwtUtil.class);

    private JwtUtil() {
    }

    /**
     * JwtDecoder构建
     * <p>
     * 适合客户端使用,仅具有解码的能力
     *
     * @param rsaKey 私钥
     * @return JwtDecoder
     */
    public static JwtDecoder buildJwtDecoder(@NonNull RSAKey rsaKey) {
        // 私钥不为空校验
        Assert.notNull(rsaKey, "rsaKey为空");
        try {
            return NimbusJwtDecoder.withPublicKey(rsaKey.toRSAPublicKey()).build();
        } catch (JOSEException e) {
            logger.error("jwtDecoder构建失败：", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * JwtEncoder构建
     * <p>
     * 适合服务端使用,仅具有编码的能力
     *
     * @param rsaKey 私钥
     * @return JwtEncoder
     */
    public static JwtEncoder buildJwtEncoder(@NonNull RSAKey rsaKey) {
        // 私钥不为空校验
        Assert.notNull(rsaKey, "rsaKey为空");
        // JWK集合源
        JWKSource<SecurityContext> jwkSource = generateJwkSource(rsaKey);
        // 构建JwtEncoder
        return new NimbusJwtEncoder(jwkSource);
    }

    /**
     * 加载密钥
     *
     * @param keyStore  密钥库
     * @param alias     别名
     * @param secretStr 密钥
     * @return RSAKey
     */
    public static RSAKey loadRSAKey(@NonNull KeyStore keyStore, String alias, @NonNull String secretStr) {
        Assert.notNull(keyStore, "keyStore为空");
        Assert.hasText(alias, "alias为空");
        Assert.hasText(secretStr, "secret为空");
        try {
            return RSAKey.load(keyStore, alias, secretStr.toCharArray());
        } catch (Exception e) {
            logger.error("rsaKey加载失败：", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 加载密钥库
     *
     * @param keystoreInputStream 密钥库文件流
     * @param type                密钥库类型
     * @param password            密钥库口令
     * @param alias               别名
     * @param secret              密钥
     * @return KeyStore
     */
    public static KeyStore loadKeystore(@NonNull InputStream keystoreInputStream, String type, String password, String alias, String secret) {
        try {
            return BaseEncrypt.loadKeystore(keystoreInputStream, type, password, alias, secret);
        } catch (Exception e) {
            logger.error("keystore加载失败：", e);
            throw new IllegalArgumentException(e);
        }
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
     */
    public static KeyStore loadKeystore(@NonNull Resource keystore, String type, @NonNull String password, String alias, String secret) {
        try {
            return BaseEncrypt.loadKeystore(keystore, type, password, alias, secret);
        } catch (Exception e) {
            logger.error("加载keystore失败：", e);
            throw new IllegalArgumentException("加载keystore失败", e);
        }
    }


    /**
     * 生成JWK源
     *
     * @param rsaKey rsa密钥
     * @return JWK源
     */
    public static JWKSource<SecurityContext> generateJwkSource(@NonNull RSAKey rsaKey) {
        JWKSet jwkSet = new JWKSet(rsaKey);
        return (jwkSelector, securityContext) -> jwkSelector.select(jwkSet);
    }

    /**
     * jwt解码为Map
     *
     * @param jwt jwt字符串
     * @return Map结构数据
     */
    public static Map<String, Object> decode(String jwt) {
        if (CharSequenceUtil.isBlank(jwt)) {
            return Collections.emptyMap();
        }
        int dotCount = jwt.split("\\.").length;
        try {
            if (dotCount == 3) {
                // jws
                return SignedJWT.parse(jwt).getPayload().toJSONObject();
            } else if (dotCount == 2) {
                // plain
                return PlainJWT.parse(jwt).getPayload().toJSONObject();
            } else if (dotCount == 5) {
                // jwe
                EncryptedJWT encryptedJwt = EncryptedJWT.parse(jwt);
                return encryptedJwt.getPayload() == null ? Collections.emptyMap() : encryptedJwt.getPayload().toJSONObject();
            }
        } catch (ParseException e) {
            logger.error("解密jwt失败：", e);
            throw new IllegalArgumentException("解密jwt失败：", e);
        }
        throw new IllegalStateException("暂不支持的jwt格式");
    }
}
