package com.dradanex.boot.auth.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * 认证SDK工具类
 */
public class AuthSdkUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthSdkUtil() {
    }

    /**
     * 生成PKCE的校验码（43位）
     *
     * @return 校验码
     */
    public static String generateCodeVerifier() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * 生成PKCE的挑战码（S256）
     *
     * @param codeVerifier 校验码
     * @return 挑战码
     */
    public static String generateCodeChallenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
