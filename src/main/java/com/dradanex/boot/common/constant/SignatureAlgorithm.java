package com.dradanex.boot.common.constant;

/**
 * 签名算法，名称即JCA的签名算法名
 */
public enum SignatureAlgorithm {
    SHA1withRSA,
    SHA256withRSA
}
