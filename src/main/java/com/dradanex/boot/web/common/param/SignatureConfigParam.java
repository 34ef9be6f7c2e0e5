package com.dradanex.boot.web.common.param;

import com.dradanex.boot.common.constant.EncryptAlgorithm;
import com.dradanex.boot.common.constant.EncryptFormatType;
import com.dradanex.boot.common.constant.SignatureAlgorithm;

import lombok.Data;

/**
 * 签名配置参数
 */
@Data
public class SignatureConfigParam {

    /**
     * 加密算法
     */
    private EncryptAlgorithm encryptAlgorithm;

    /**
     * 密钥格式
     */
    private EncryptFormatType encryptFormatType;

    /**
     * 签名算法
     */
    private SignatureAlgorithm signatureAlgorithm;

    /**
     * 私钥（签名用）
     */
    private String privateKey;

    /**
     * 公钥（验签用）
     */
    private String publicKey;

    /**
     * 时间戳的参数名
     */
    private String paramNameTimestamp;

    /**
     * 随机数的参数名
     */
    private String paramNameRandom;
}
