package com.dradanex.boot.web.config;

import com.dradanex.boot.common.constant.EncryptAlgorithm;
import com.dradanex.boot.common.constant.EncryptFormatType;
import com.dradanex.boot.common.constant.SignatureAlgorithm;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Web配置
 */
@Data
@ConfigurationProperties(prefix = WebProperties.CONFIG_PREFIX)
public class WebProperties {

    public static final String CONFIG_PREFIX = "elitesland.web";

    /**
     * 接口签名
     */
    private ApiSign apiSign = new ApiSign();

    /**
     * 接口签名配置
     * <p>
     * 经restTemplateCloudtSignable发出的请求用私钥签名；标注{@code @ApiSignature(model = VERIFY_SIGN)}的接口用公钥验签
     */
    @Data
    public static class ApiSign {

        /**
         * 是否启用接口签名，默认不启用
         */
        private boolean enabled = false;

        /**
         * 签名的参数名（请求头，其次请求参数）
         */
        private String paramNameSignature = "signature";

        /**
         * 时间戳的参数名
         */
        private String paramNameTimestamp = "timestamp";

        /**
         * 随机数的参数名
         */
        private String paramNameRandom = "random";

        /**
         * 加密算法
         */
        private EncryptAlgorithm encryptAlgorithm = EncryptAlgorithm.RSA;

        /**
         * 密钥格式，默认PKCS8（私钥PKCS#8、公钥X.509）
         */
        private EncryptFormatType encryptFormatType = EncryptFormatType.PKCS8;

        /**
         * 签名算法
         */
        private SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.SHA256withRSA;

        /**
         * 签名用的私钥（Base64），为空时不签名
         */
        private String privateKey;

        /**
         * 验签用的公钥（Base64），为空时不验签
         */
        private String publicKey;
    }
}
