package com.dradanex.boot.web.common.support;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.codec.Base64;

import com.dradanex.boot.common.constant.EncryptFormatType;
import com.dradanex.boot.web.common.param.Signature;
import com.dradanex.boot.web.config.WebProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 接口签名：PKCS1、PKCS8密钥签名后验签，内容或路径被改动时验签不通过
 */
class DefaultApiSignatureProviderTest {

    @AfterEach
    void reset() {
        RequestContextHolder.resetRequestAttributes();
    }

    @ParameterizedTest
    @EnumSource(EncryptFormatType.class)
    void signedContentVerifiesAndTamperedDoesNot(EncryptFormatType formatType) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        byte[] privateKey = keyPair.getPrivate().getEncoded();
        byte[] publicKey = keyPair.getPublic().getEncoded();
        if (formatType == EncryptFormatType.PKCS1) {
            privateKey = PrivateKeyInfo.getInstance(privateKey).parsePrivateKey().toASN1Primitive().getEncoded();
            publicKey = SubjectPublicKeyInfo.getInstance(publicKey).parsePublicKey().getEncoded();
        }
        WebProperties properties = new WebProperties();
        properties.getApiSign().setEnabled(true);
        properties.getApiSign().setEncryptFormatType(formatType);
        properties.getApiSign().setPrivateKey(Base64.encode(privateKey));
        properties.getApiSign().setPublicKey(Base64.encode(publicKey));
        DefaultApiSignatureProvider provider = new DefaultApiSignatureProvider(properties, new DefaultApiSignatureParamProvider(properties),
                new DefaultApiSignatureContentProvider(), new DefaultApiVerifySignatureContentProvider());

        Signature signature = provider.sign(HttpMethod.POST, "/orders", "{\"no\":1}");
        MockHttpServletRequest request = new MockHttpServletRequest();
        signature.getAdditionalParams().forEach(request::addHeader);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

        assertThat(signature.getAdditionalParams()).containsOnlyKeys("timestamp", "random");
        assertThat(provider.verifySign(HttpMethod.POST, "/orders", "{\"no\":1}", signature.getSignature())).isTrue();
        assertThat(provider.verifySign(HttpMethod.POST, "/orders", "{\"no\":2}", signature.getSignature())).isFalse();
        assertThat(provider.verifySign(HttpMethod.POST, "/orders/1", "{\"no\":1}", signature.getSignature())).isFalse();
        assertThat(provider.verifySign(HttpMethod.POST, "/orders", "{\"no\":1}", null)).isFalse();
    }
}
