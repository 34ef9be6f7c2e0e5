/*
 * Loads an RSA key pair from a keystore and turns it into Spring Security JWT encoders and
 * decoders. Data flows from a Resource or InputStream into a KeyStore, then through loadRSAKey
 * into an RSAKey, which buildJwtEncoder wraps in a one-key JWK source for signing and
 * buildJwtDecoder reduces to its public key for verification. Failures are logged and rethrown as
 * IllegalArgumentException.
 */
package com.dradanex.boot.tool;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.lang.NonNull;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.util.Assert;

/**
 * JWT工具
 *
 */
public class JwtUtil {
    private static final Logger logger = LoggerFactory.getLogger(JwtUtil.class);

    public static JwtDecoder buildJwtDecoder(@NonNull RSAKey rsaKey) {
        Assert.notNull(rsaKey, "rsaKey为空");
        try {
            // Only the public half is used, so this decoder verifies signatures without needing
            // the private key; a key that cannot yield an RSA public key raises JOSEException.
            return NimbusJwtDecoder.withPublicKey(rsaKey.toRSAPublicKey()).build();
        } catch (JOSEException e) {
            logger.error("jwtDecoder构建失败：", e);
            throw new IllegalArgumentException(e);
        }
    }

    public static JwtEncoder buildJwtEncoder(@NonNull RSAKey rsaKey) {
        Assert.notNull(rsaKey, "rsaKey为空");

        // The encoder selects its signing key from this source, so the RSAKey must hold the
        // private part for signing to work.
        JWKSource<SecurityContext> jwkSource = generateJwkSource(rsaKey);
        return new NimbusJwtEncoder(jwkSource);
    }

    public static RSAKey loadRSAKey(@NonNull KeyStore keyStore, String alias, @NonNull String secret) {
        Assert.notNull(keyStore, "keyStore为空");
        Assert.hasText(alias, "alias为空");
        Assert.hasText(secret, "secret为空");
        try {
            // The secret unlocks the key entry under alias and is separate from the keystore
            // password.
            return RSAKey.load(keyStore, alias, secret.toCharArray());
        } catch (Exception e) {
            logger.error("rsaKey加载失败：", e);
            throw new IllegalArgumentException(e);
        }
    }

    public static KeyStore loadKeystore(@NonNull InputStream keystoreStream, String type, String password, String alias, String secret) {
        Assert.hasText(password, "password为空");
        Assert.hasText(alias, "alias为空");
        Assert.hasText(secret, "secret为空");
        KeyStore keyStore = null;
        try {
            // The type names the keystore format, such as "JKS" or "PKCS12"; an unknown type
            // throws and is wrapped below.
            keyStore = KeyStore.getInstance(type);
            keyStore.load(keystoreStream, password.toCharArray());
            return keyStore;
        } catch (Exception e) {
            logger.error("keystore加载失败：", e);
            throw new IllegalArgumentException(e);
        }
    }

    public static KeyStore loadKeystore(@NonNull Resource keystoreResource, String type, @NonNull String password, String alias, String secret)  {
        // A missing resource fails here with a clear message before any stream is opened.
        Assert.isTrue(keystoreResource.exists(), "keystore不存在");
        InputStream keystoreStream = null;
        try {
            keystoreStream = keystoreResource.getInputStream();
        } catch (IOException e) {
            logger.error("加载keystore失败：", e);
            throw new IllegalArgumentException("加载keystore失败", e);
        }
        return loadKeystore(keystoreStream, type, password, alias, secret);
    }

    public static JWKSource<SecurityContext> generateJwkSource(@NonNull RSAKey rsaKey) {
        JWKSet jwkSet = new JWKSet(rsaKey);
        // The selector filters the single-key set by its own match rules; the security context is
        // ignored.
        return (jwkSelector, securityContext) -> jwkSelector.select(jwkSet);
    }

}
