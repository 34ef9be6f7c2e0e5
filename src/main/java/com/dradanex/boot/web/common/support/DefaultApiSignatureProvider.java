/*
 * Signs outgoing API calls and verifies incoming ones with RSA keys described by a per-call
 * SignatureConfigParam. Each sign or verifySign call resolves that config through the param
 * provider unless the caller passed one. It then asks a content provider for the string to sign or
 * check, loads the key, and hands the cryptography to RsaUtil. A missing config skips the step:
 * sign returns null and verifySign returns true. Whether to sign or verify at all depends only on
 * the global api-sign enabled switch.
 */
package com.dradanex.boot.web.common.support;

import cn.hutool.core.lang.Assert;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.constant.EncryptAlgorithm;
import com.dradanex.boot.common.constant.EncryptFormatType;
import com.dradanex.boot.common.constant.SignatureAlgorithm;
import com.dradanex.boot.util.RsaUtil;
import com.dradanex.boot.web.common.param.Signature;
import com.dradanex.boot.web.common.param.SignatureConfigParam;
import com.dradanex.boot.web.common.param.SignatureContent;
import com.dradanex.boot.web.common.param.SignatureModel;
import com.dradanex.boot.web.common.signature.ApiSignatureContentProvider;
import com.dradanex.boot.web.common.signature.ApiSignatureParamProvider;
import com.dradanex.boot.web.common.signature.ApiSignatureProvider;
import com.dradanex.boot.web.common.signature.ApiVerifySignatureContentProvider;
import com.dradanex.boot.web.config.WebProperties;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.slf4j.Logger;
import org.springframework.http.HttpMethod;

public class DefaultApiSignatureProvider implements ApiSignatureProvider {

    private static final Logger logger = CloudtBootLoggerFactory.WEB_SIGN.getLogger(DefaultApiSignatureProvider.class);

    /**
     * Only the api-sign enabled flag is read from these properties in this class.
     */
    private final WebProperties webProperties;
    private final ApiSignatureParamProvider paramProvider;
    private final ApiSignatureContentProvider signatureContentProvider;
    private final ApiVerifySignatureContentProvider verifySignatureContentProvider;

    public DefaultApiSignatureProvider(WebProperties webProperties, ApiSignatureParamProvider paramProvider, ApiSignatureContentProvider signatureContentProvider, ApiVerifySignatureContentProvider verifySignatureContentProvider) {
        this.webProperties = webProperties;
        this.paramProvider = paramProvider;
        this.signatureContentProvider = signatureContentProvider;
        this.verifySignatureContentProvider = verifySignatureContentProvider;
    }

    /**
     * A null from the param provider passes straight through, and callers read it as "no config".
     * A thrown exception is wrapped in IllegalStateException instead.
     */
    @Override
    public SignatureConfigParam getConfig(HttpMethod httpMethod, String url, SignatureModel model) {
        try {
            return paramProvider.get(httpMethod, url, model);
        } catch (Exception e) {
            throw new IllegalStateException("获取加密参数配置异常", e);
        }
    }

    /**
     * Method and url are ignored, so every request gets the same answer from the global switch.
     */
    @Override
    public boolean needSignature(HttpMethod httpMethod, String url) {
        return webProperties.getApiSign().isEnabled();
    }

    @Override
    public Signature sign(HttpMethod httpMethod, String url, String body) {
        // Passing a null config makes the full overload look it up with SignatureModel.SIGN.
        return sign(httpMethod, url, body, null);
    }

    @Override
    public Signature sign(HttpMethod httpMethod, String url, String body, SignatureConfigParam configParam) {
        if (configParam == null) {
            configParam = getConfig(httpMethod, url, SignatureModel.SIGN);
        }

        // This is reached when the caller passed none and the provider also returned null.
        if (configParam == null) {
            logger.info("未获取到签名配置，忽略签名：{}", httpMethod + ":" + url);
            // A null result means the request goes unsigned, so callers of sign must allow for it.
            return null;
        }

        String signature = null;
        SignatureContent signatureContent = null;
        try {
            signatureContent = signatureContentProvider.produce(httpMethod, url, body, configParam);
            // Hutool's Assert throws IllegalArgumentException, which the catch below wraps again
            // with the original message prefixed.
            Assert.notNull(signatureContent, "签名内容为空");
            logger.info("签名内容：{}，额外参数：{}", signatureContent.getContent(), signatureContent.getAdditionalParams());
            // The key format comes from the config: PKCS1 uses its own converter and any other
            // value uses the default one.
            PrivateKey privateKey = readPrivateKey(configParam.getEncryptAlgorithm(), configParam.getEncryptFormatType(), configParam.getPrivateKey());
            signature = generateSignature(signatureContent.getContent(), configParam.getEncryptAlgorithm(), privateKey, configParam.getSignatureAlgorithm());
        } catch (Exception e) {
            // This also turns the IllegalStateException for an unsupported algorithm into
            // IllegalArgumentException, so callers only see this one type.
            throw new IllegalArgumentException("生成签名失败，" + e.getMessage(), e);
        }
        logger.info("生成签名：{}，{}", httpMethod + ":" + url, signature);
        // signatureContent cannot be null here, because every failure path above has already
        // thrown.
        return new Signature(signature, signatureContent.getAdditionalParams());
    }

    @Override
    public boolean needVerifySignature(HttpMethod httpMethod, String url) {
        return webProperties.getApiSign().isEnabled();
    }

    @Override
    public boolean verifySign(HttpMethod httpMethod, String url, final String body, String sign) {
        // A null config makes the full overload look it up with SignatureModel.VERIFY_SIGN.
        return verifySign(httpMethod, url, body, sign, null);
    }

    @Override
    public boolean verifySign(HttpMethod httpMethod, String url, final String body, String sign, SignatureConfigParam configParam) {
        if (configParam == null) {
            configParam = getConfig(httpMethod, url, SignatureModel.VERIFY_SIGN);
        }

        if (configParam == null) {
            logger.info("未获取到验签配置，忽略验签：{}", httpMethod + ":" + url);
            // With no verify config the request counts as verified rather than rejected.
            return true;
        }

        boolean result = false;
        String signature = null;
        try {
            // The content is rebuilt by the verify-side provider, so it must produce the same
            // string the signer signed for the check to pass.
            signature = verifySignatureContentProvider.produce(httpMethod, url, body, configParam);
            Assert.notNull(signature, "待验证签名内容为空");
            logger.info("待验证签名内容：{}", signature);
            PublicKey publicKey = readPublicKey(configParam.getEncryptAlgorithm(), configParam.getEncryptFormatType(), configParam.getPublicKey());
            // The enum's name() is passed as the algorithm string. A null signatureAlgorithm fails
            // here and is rethrown through the catch below.
            result = verifySignature(signature, sign, configParam.getEncryptAlgorithm(), publicKey, configParam.getSignatureAlgorithm().name());
        } catch (Exception e) {
            throw new IllegalArgumentException("验证签名失败，" + e.getMessage(), e);
        }

        logger.info("校验签名：{}，{}，{}", httpMethod + ":" + url, sign, result);
        return result;
    }

    /**
     * Only RSA is handled; a null or any other algorithm throws. The format type only picks
     * between the PKCS1 and default converters.
     */
    private PrivateKey readPrivateKey(EncryptAlgorithm encryptAlgorithm, EncryptFormatType formatType, String privateKey) throws Exception {
        if (EncryptAlgorithm.RSA == encryptAlgorithm) {
            if (EncryptFormatType.PKCS1 == formatType) {
                return RsaUtil.convert2PrivateKeyForPkcs1(privateKey);
            }
            return RsaUtil.convert2PrivateKey(privateKey);
        }
        throw new IllegalStateException("暂不支持的加密算法" + encryptAlgorithm);
    }

    /**
     * This mirrors readPrivateKey: RSA only, with PKCS1 decoded separately from every other format
     * value.
     */
    private PublicKey readPublicKey(EncryptAlgorithm encryptAlgorithm, EncryptFormatType formatType, String publicKey) throws Exception {
        if (EncryptAlgorithm.RSA == encryptAlgorithm) {
            if (EncryptFormatType.PKCS1 == formatType) {
                return RsaUtil.convert2PublicKeyForPkcs1(publicKey);
            }
            return RsaUtil.convert2PublicKey(publicKey);
        }
        throw new IllegalStateException("暂不支持的加密算法" + encryptAlgorithm);
    }

    /**
     * The signature algorithm is passed to RsaUtil by its enum constant name.
     */
    private String generateSignature(String body, EncryptAlgorithm encryptAlgorithm, PrivateKey privateKey, SignatureAlgorithm signatureAlgorithm) {
        if (EncryptAlgorithm.RSA == encryptAlgorithm) {
            return RsaUtil.sign(privateKey, signatureAlgorithm.name(), body);
        }
        throw new IllegalStateException("暂不支持的签名算法" + encryptAlgorithm);
    }

    /**
     * Here the algorithm arrives already as a name string. body is the rebuilt content and
     * signature is the value the caller received.
     */
    private boolean verifySignature(String body, String signature, EncryptAlgorithm encryptAlgorithm, PublicKey publicKey, String signatureAlgorithm) {
        if (EncryptAlgorithm.RSA == encryptAlgorithm) {
            return RsaUtil.verifySign(publicKey, signatureAlgorithm, body, signature);
        }
        throw new IllegalStateException("暂不支持的签名算法" + encryptAlgorithm);
    }

}
