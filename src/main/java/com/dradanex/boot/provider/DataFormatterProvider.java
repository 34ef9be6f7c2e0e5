/*
 * Declares a pluggable way to format BigDecimal values and finds its implementation through the
 * Spring context. getInstance hands off to the nested holder, which on first use asks
 * SpringContextHolder for a bean of this interface and caches it.
 */
package com.dradanex.boot.provider;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.web.formatter.BigDecimalFormat;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

/**
 * 数据格式化提供
 *
 */
public interface DataFormatterProvider {

    /**
     * @return com.dradanex.boot.provider.DataFormatterProvider
     * @Description 获取实例对象
     **/
    static DataFormatterProvider getInstance() {
        return ProviderHolder.getInstance();
    }

    /**
     * 判断其否支持BigDecimal类型输出
     * @return true:支持
     */
    boolean supportBigDecimal();

    /**
     * 按照特定格式输出BigDecimal数值
     *
     * @param source 源值
     * @param format 格式化类型
     * @return 输出值
     */
    BigDecimal format(@NotNull BigDecimal source, BigDecimalFormat format);

   class ProviderHolder {
        /**
         * Interface fields are implicitly static final, so the mutable cache lives in this nested
         * class.
         */
        private static DataFormatterProvider INSTANCE;

       /**
        * @return com.dradanex.boot.provider.DataFormatterProvider
        * @Description 获取实例对象
        **/
        private static DataFormatterProvider getInstance() {
            // getIfAvailable yields null when no bean exists, so a missing provider is never
            // cached and is looked up again on each call.
            if (INSTANCE == null) {
                INSTANCE = SpringContextHolder.getObjectProvider(DataFormatterProvider.class)
                        .getIfAvailable();
            }
            return INSTANCE;
        }
    }
}
