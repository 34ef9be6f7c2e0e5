package com.dradanex.boot.web.common.param;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 签名结果
 */
@Getter
@AllArgsConstructor
public class Signature {

    /**
     * 签名
     */
    private final String signature;

    /**
     * 需随请求发送的额外参数（时间戳、随机数）
     */
    private final Map<String, String> additionalParams;
}
