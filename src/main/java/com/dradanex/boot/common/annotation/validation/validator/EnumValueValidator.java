package com.dradanex.boot.common.annotation.validation.validator;

import cn.hutool.core.text.CharSequenceUtil;

import com.dradanex.boot.common.annotation.validation.EnumValue;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 枚举类型校验器
 *
 */
public class EnumValueValidator implements ConstraintValidator<EnumValue, String> {

    private EnumValue annotation;

    @Override
    public void initialize(EnumValue annotation) {
        this.annotation = annotation;
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (CharSequenceUtil.isBlank(value)) {
            return true;
        }
        Class<? extends Enum<?>> enumClass = this.annotation.enumClass();
        for (Enum<?> v : enumClass.getEnumConstants()) {
            if (this.annotation.ignoreCase()) {
                if (CharSequenceUtil.equalsIgnoreCase(value, v.name())) {
                    return true;
                }
            } else {
                if (CharSequenceUtil.equals(value, v.name())) {
                    return true;
                }
            }
        }
        return false;
    }
}
