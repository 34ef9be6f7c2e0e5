package com.dradanex.boot.common.constant;

/**
 * 密钥格式
 */
public enum EncryptFormatType {
    /**
     * PKCS#1
     */
    PKCS1,
    /**
     * PKCS#8（私钥）、X.509（公钥）
     */
    PKCS8
}
