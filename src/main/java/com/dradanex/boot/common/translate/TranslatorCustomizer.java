package com.dradanex.boot.common.translate;

import com.dradanex.cloudt.system.dto.SysTenantDTO;

import javax.validation.constraints.NotNull;

/**
 * 翻译器定制
 */
public interface TranslatorCustomizer {

    /**
     * 编码
     *
     * @return 编码
     */
    String code();

    /**
     * 名称
     *
     * @return 名称
     */
    default String name() {
        return null;
    }

    /**
     * 翻译
     *
     * @param entity 要翻译的实体对象
     * @param tenant 租户
     */
    void translate(@NotNull Object entity, SysTenantDTO tenant);

    /**
     * 支持递归翻译
     *
     * @return 递归
     */
    default boolean supportRecursive() {
        return true;
    }

}
