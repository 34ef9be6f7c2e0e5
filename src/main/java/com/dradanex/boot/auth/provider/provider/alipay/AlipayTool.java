/*
 * Static helpers around the Alipay SDK. One path builds a client from an AlipayApp and performs
 * the authorization-code token exchange; three nested classes provide signing, verification and
 * encryption for RSA2 (SHA256WithRSA), RSA (SHA1WithRSA) and AES, all in UTF-8. The gateway
 * address is a static field shared by every caller. setServerUrl changes it for all token requests
 * made afterwards, so it should be set before any request is issued.
 */
package com.dradanex.boot.auth.provider.provider.alipay;

import com.alipay.api.AlipayClient;
import com.alipay.api.AlipayConfig;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.internal.util.AlipayEncrypt;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipaySystemOauthTokenRequest;
import com.alipay.api.response.AlipaySystemOauthTokenResponse;
import com.dradanex.boot.auth.provider.common.param.AlipayApp;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 支付宝工具类
 */
public class AlipayTool {

    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * The address is read each time convertConfig builds a config, so an override applies to
     * clients created after it is set.
     */
    private static String serverUrl = "https://openapi.alipay.com/gateway.do";

    /**
     * 设置支付宝开放平台的网关地址
     */
    public static void setServerUrl(String url) {
        // Null or blank values are ignored, and the previous address is kept.
        if (url != null && !url.isBlank()) {
            serverUrl = url;
        }
    }

    /**
     * 系统授权
     *
     * @param app  支付宝应用
     * @param code 支付宝授权码
     * @return 授权响应信息
     * @throws Exception ex
     */
    public static AlipaySystemOauthTokenResponse systemOAuthToken(@NotNull AlipayApp app, @NotBlank String code)
            throws Exception {
        // A new client is built on each call, so every request uses the app's current keys and the
        // current gateway address.
        AlipayClient alipayClient = new DefaultAlipayClient(convertConfig(app));
        AlipaySystemOauthTokenRequest request = new AlipaySystemOauthTokenRequest();
        request.setCode(code);
        request.setGrantType("authorization_code");
        return alipayClient.execute(request);
    }

    /**
     * Maps the app ID, the private key used to sign requests and the Alipay public key used to
     * check responses into an SDK config with JSON format, UTF-8 and RSA2 signing. The app's AES
     * key is not part of this config.
     */
    private static AlipayConfig convertConfig(AlipayApp app) {
        AlipayConfig config = new AlipayConfig();
        config.setServerUrl(serverUrl);
        config.setAppId(app.getAppId());
        config.setFormat("json");
        config.setCharset(CHARSET.name());
        config.setSignType("RSA2");
        config.setPrivateKey(app.getPrivateKey());
        config.setAlipayPublicKey(app.getPublicKeyAlipay());
        return config;
    }

    /**
     * SHA-256 RSA operations backed by AlipaySignature. encrypt and decrypt pass the type string
     * RSA2 to the SDK. AlipayTemplate uses verifySign to check the phone-number payload before
     * decrypting it.
     */
    public static class RSA2 {

        private static final String ASYMMETRIC_TYPE = "RSA";
        private static final String SIGNATURE_ALGORITHM = "SHA256WithRSA";
        private static final int MAX_ENCRYPT_BLOCK_SIZE = 244;
        private static final int MAX_DECRYPT_BLOCK_SIZE = 256;

        public static String sign(@NotBlank String content, @NotBlank String privateKeyStr) throws Exception {
            return AlipaySignature.rsa256Sign(content, privateKeyStr, CHARSET.name());
        }

        public static boolean verifySign(@NotBlank String content, @NotBlank String sign, @NotBlank String publicKeyStr)
                throws Exception {
            // The content must be exactly the signed text, encoded as UTF-8, or the check returns
            // false.
            return AlipaySignature.rsa256CheckContent(content, sign, publicKeyStr, CHARSET.name());
        }

        public static String encrypt(@NotBlank String content, @NotBlank String publicKeyStr) throws Exception {
            return AlipaySignature.encrypt(content, publicKeyStr, CHARSET.name(), "RSA2");
        }

        public static String decrypt(@NotBlank String cipherText, @NotBlank String privateKeyStr) throws Exception {
            return AlipaySignature.decrypt(cipherText, privateKeyStr, CHARSET.name(), "RSA2");
        }
    }


    /**
     * Same operations as RSA2, but signing goes through rsaSign and rsaCheckContent with
     * SHA1WithRSA, and encryption uses type RSA. Signatures made by one class do not verify under
     * the other.
     */
    public static class RSA {

        private static final String ASYMMETRIC_TYPE = "RSA";
        private static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";
        private static final int MAX_ENCRYPT_BLOCK_SIZE = 117;
        private static final int MAX_DECRYPT_BLOCK_SIZE = 128;

        public static String sign(@NotBlank String content, @NotBlank String privateKeyStr) throws Exception {
            return AlipaySignature.rsaSign(content, privateKeyStr, CHARSET.name());
        }

        public static boolean verifySign(@NotBlank String content, @NotBlank String sign, @NotBlank String publicKeyStr)
                throws Exception {
            return AlipaySignature.rsaCheckContent(content, sign, publicKeyStr, CHARSET.name());
        }

        public static String encrypt(@NotBlank String content, @NotBlank String publicKeyStr) throws Exception {
            return AlipaySignature.encrypt(content, publicKeyStr, CHARSET.name(), "RSA");
        }

        public static String decrypt(@NotBlank String cipherText, @NotBlank String privateKeyStr) throws Exception {
            return AlipaySignature.decrypt(cipherText, privateKeyStr, CHARSET.name(), "RSA");
        }

    }


    /**
     * Symmetric encryption delegated to AlipayEncrypt with algorithm AES and UTF-8. The key string
     * is passed straight through to the SDK.
     */
    public static class AES {

        private static final String PADDING_ALGORITHM = "AES/CBC/PKCS5Padding";
        private static final String ALGORITHM = "AES";

        public static String encrypt(@NotBlank String encryptKey, @NotBlank String content) throws Exception {
            return AlipayEncrypt.encryptContent(content, ALGORITHM, encryptKey, CHARSET.name());
        }

        /**
         * The key comes first and the ciphertext second, the reverse of the SDK call and of the
         * RSA classes, where content comes first. AlipayTemplate passes the app's AES key and the
         * verified response string.
         */
        public static String decrypt(@NotBlank String encryptKey, String content) throws Exception {
            return AlipayEncrypt.decryptContent(content, ALGORITHM, encryptKey, CHARSET.name());
        }
    }

}
