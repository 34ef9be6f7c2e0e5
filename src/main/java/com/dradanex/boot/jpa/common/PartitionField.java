/*
 * Runtime field annotation choosing a date partition granularity, YEAR by default; the annotation
 * is deprecated.
 */
package com.dradanex.boot.jpa.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段分区策略设置
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Deprecated(since = "3.3.0")
public @interface PartitionField {
    PartitionType value() default PartitionType.YEAR;

    enum PartitionType {
        /**
         * 年
         */
        YEAR,
        /**
         * 年月
         */
        YEAR_MONTH,
        /**
         * 年月日
         */
        YEAR_MONTH_DAY
    }

}
