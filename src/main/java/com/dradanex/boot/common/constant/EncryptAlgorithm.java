package com.dradanex.boot.common.constant;

/**
 * 加密算法
 */
public enum EncryptAlgorithm {
    /**
     * RSA
     */
    RSA
}
