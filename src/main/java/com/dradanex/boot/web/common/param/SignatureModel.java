package com.dradanex.boot.web.common.param;

/**
 * 签名模式
 */
public enum SignatureModel {
    /**
     * 签名
     */
    SIGN,
    /**
     * 验证签名
     */
    VERIFY_SIGN
}
