package com.dradanex.boot.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;

/**
 * JWT及AES加解密
 */
class SecurityUtilTest {

    @Test
    void jwtSignedByKeyIsVerifiedAndDecoded() throws Exception {
        RSAKey rsaKey = new RSAKeyGenerator(2048).keyID("k1").generate();
        JwtClaimsSet claims = JwtClaimsSet.builder().subject("admin").claim("tenant", 7).build();
        Jwt jwt = JwtUtil.buildJwtEncoder(rsaKey)
                .encode(JwtEncoderParameters.from(JwsHeader.with(SignatureAlgorithm.RS256).build(), claims));

        assertThat(JwtUtil.buildJwtDecoder(rsaKey.toPublicJWK()).decode(jwt.getTokenValue()).getSubject()).isEqualTo("admin");
        Map<String, Object> payload = JwtUtil.decode(jwt.getTokenValue());
        assertThat(payload).containsEntry("sub", "admin").containsEntry("tenant", 7L);

        RSAKey otherKey = new RSAKeyGenerator(2048).generate();
        assertThatThrownBy(() -> JwtUtil.buildJwtDecoder(otherKey).decode(jwt.getTokenValue()))
                .isInstanceOf(JwtException.class);
        assertThat(JwtUtil.decode("")).isEmpty();
        assertThatThrownBy(() -> JwtUtil.decode("a.b.c.d")).isInstanceOf(IllegalStateException.class);
    }

    @Test
    void aesCbcPkcs7RoundTrip() {
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        String encrypted = AesUtil.encrypt(key, iv, "云梯 cloudt");

        // AES-128-CBC 的密文为16字节的整数倍
        assertThat(java.util.Base64.getDecoder().decode(encrypted)).hasSize(16);
        assertThat(AesUtil.decrypt(key, iv, encrypted)).isEqualTo("云梯 cloudt");
        assertThatThrownBy(() -> AesUtil.decrypt("0123456789abcdeX", iv, encrypted))
                .hasMessageStartingWith("数据解密失败");
    }

    @Test
    void toolJwtUtilSignsAndLoadsKeystore() throws Exception {
        RSAKey rsaKey = new RSAKeyGenerator(2048).generate();
        Jwt jwt = com.dradanex.boot.tool.JwtUtil.buildJwtEncoder(rsaKey).encode(JwtEncoderParameters.from(
                JwsHeader.with(SignatureAlgorithm.RS256).build(), JwtClaimsSet.builder().subject("u1").build()));
        assertThat(com.dradanex.boot.tool.JwtUtil.buildJwtDecoder(rsaKey).decode(jwt.getTokenValue()).getSubject())
                .isEqualTo("u1");

        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12");
        keyStore.load(null, "store-pwd".toCharArray());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        keyStore.store(out, "store-pwd".toCharArray());
        assertThat(com.dradanex.boot.tool.JwtUtil.loadKeystore(new org.springframework.core.io.ByteArrayResource(out.toByteArray()),
                "PKCS12", "store-pwd", "cloudt", "secret").size()).isZero();
        assertThatThrownBy(() -> com.dradanex.boot.tool.JwtUtil.loadKeystore(
                new java.io.ByteArrayInputStream(out.toByteArray()), "PKCS12", "wrong", "cloudt", "secret"))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
