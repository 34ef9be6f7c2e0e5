/*
 * Holds one Alipay application's settings: its app ID, AES key, merchant private and public keys,
 * Alipay's public key, and a flag for preferring the user ID. It is a plain bean with getters and
 * setters and no checks, so any key field may be null or blank.
 */
package com.dradanex.boot.auth.provider.common.param;

import java.io.Serializable;

/**
 * 支付宝应用信息
 *
 */
public class AlipayApp implements Serializable {
    /**
     * The serial version is fixed so that the stored form stays compatible while the fields stay
     * the same. Changing it breaks reading instances that were serialized earlier.
     */
    private static final long serialVersionUID = 7145995377657894353L;

    //支付宝分配给开发者的应用 ID
    private String appId;
    //AES密钥
    private String aesKey;
    //商户私钥
    private String privateKey;
    //商户公钥
    private String publicKey;
    //支付宝公钥
    private String publicKeyAlipay;

    /**
     * Defaults to false, so an instance built without a call to setPreferUserId does not prefer
     * the user ID.
     */
    private boolean preferUserId = false; //是否优先使用USERID

    public String getAppId() {
        return appId;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPublicKeyAlipay() {
        return publicKeyAlipay;
    }

    public boolean isPreferUserId() {
        return preferUserId;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public void setAesKey(final String aesKey) {
        this.aesKey = aesKey;
    }

    public void setPrivateKey(final String privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(final String publicKey) {
        this.publicKey = publicKey;
    }

    public void setPublicKeyAlipay(final String publicKeyAlipay) {
        this.publicKeyAlipay = publicKeyAlipay;
    }

    public void setPreferUserId(final boolean preferUserId) {
        this.preferUserId = preferUserId;
    }
}
