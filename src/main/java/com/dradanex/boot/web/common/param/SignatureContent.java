package com.dradanex.boot.web.common.param;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 待签名内容
 */
@Getter
@AllArgsConstructor
public class SignatureContent {

    /**
     * 待签名的内容
     */
    private final String content;

    /**
     * 需随请求发送的额外参数（时间戳、随机数）
     */
    private final Map<String, String> additionalParams;
}
