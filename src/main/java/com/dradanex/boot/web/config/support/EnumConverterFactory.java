/*
 * Spring asks this factory for a converter per enum target class; each converter keeps that class
 * and resolves incoming strings to its constants, failing with IllegalArgumentException on unknown
 * names.
 */
package com.dradanex.boot.web.config.support;

import cn.hutool.core.text.CharSequenceUtil;

import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.ConverterFactory;
import org.springframework.lang.NonNull;

/**
 * 将字符串按枚举的{@link Enum#name()}值（去除首尾空白）转换为枚举，空白字符串转换为null
 */
public class EnumConverterFactory implements ConverterFactory<String, Enum<?>> {

    @Override
    public <T extends Enum<?>> Converter<String, T> getConverter(Class<T> targetType) {
        // A new converter is built on every call, bound to the requested enum class.
        return new CustomEnumConverter(targetType);
    }

    static class CustomEnumConverter<T extends Enum<T>> implements Converter<String, T> {

        private final Class<T> enumType;

        public CustomEnumConverter(Class<?> enumType) {
            this.enumType = (Class<T>) enumType;
        }

        @Override
        public T convert(@NonNull String source) {
            if (CharSequenceUtil.isBlank(source)) {
                return null;
            }

            try {
                // Matching is case-sensitive on the declared name: " RED " yields RED, but "red"
                // throws.
                return Enum.valueOf(enumType, source.trim());
            } catch (Exception e) {
                // The message shows the untrimmed input, and the original exception is not
                // attached as cause.
                throw new IllegalArgumentException("Unsupported enumeration values: " + source);
            }
        }
    }
}
