package com.dradanex.boot.auth.provider.sso2.support.convert.properties;

import com.dradanex.boot.auth.provider.sso2.common.SsoConvertProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * JWT方式单点登录的属性
 */
@Getter
@Setter
public class JwtSsoConvertProperty extends SsoConvertProperty {
    private static final long serialVersionUID = -7061852393251087034L;

    /**
     * 是否加密（JWE）
     */
    private boolean encrypt = false;

    /**
     * 是否签名（JWS）
     */
    private boolean signed = true;

    /**
     * 签名方式
     */
    private SignType signType = SignType.HMAC;

    /**
     * 验签的密钥：HMAC为共享密钥，RSA为公钥（Base64），ECDSA为JWK
     */
    private String signKey;

    /**
     * RSA公钥的格式：X.509，否则为PKCS#1
     */
    private String rsaFormat = "X.509";

    /**
     * 加密方式
     */
    private EncryptType encryptType;

    /**
     * 解密的密钥
     */
    private String encryptKey;

    /**
     * 账号所在的claim
     */
    private String payloadUserName = "sub";

    /**
     * 账号所在的路径（claim名.属性路径，claim为JSON字符串），配置时优先
     */
    private String payloadUserNamePath;

    /**
     * 签名方式
     */
    public enum SignType {
        HMAC,
        RSA,
        ECDSA,
        NONE
    }

    /**
     * 加密方式
     */
    public enum EncryptType {
        RSA,
        AES,
        PASSWORD
    }
}
