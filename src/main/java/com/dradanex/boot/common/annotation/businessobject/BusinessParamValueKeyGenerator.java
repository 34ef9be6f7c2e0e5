package com.dradanex.boot.common.annotation.businessobject;

/**
 * 业务参数键生成器
 */
public interface BusinessParamValueKeyGenerator {
}
