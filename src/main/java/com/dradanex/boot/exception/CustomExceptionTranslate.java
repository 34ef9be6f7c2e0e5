package com.dradanex.boot.exception;

import com.dradanex.cloudt.common.base.ApiResult;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * 全局扩展异常翻译转换
 */
public interface CustomExceptionTranslate {

    /**
     * 是否支持
     *
     * @param e 异常
     */
    boolean support(@NonNull Throwable e);

    /**
     * 翻译异常
     *
     * @param e 异常
     * @return {@link ApiResult}<String>
     */
    @Nullable
    ApiResult<String> translate(@NonNull Throwable e);

}
