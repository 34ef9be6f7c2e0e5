package com.dradanex.boot.web.formatter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.math.RoundingMode;

/**
 * BigDecimal字段格式化注解。
 * <p>
 * 用于标注 BigDecimal 类型的字段，指定其格式化规则：类型（bdType）、精度（scale）和舍入模式（roundingMode）。
 *
 * <h3>使用示例</h3>
 * <pre>
 * public class OrderDto {
 *     // 使用预设类型
 *     &#64;BigDecimalFormat(bdType = BigDecimalType.AMOUNT)
 *     private BigDecimal totalAmount;
 *
 *     // 使用自定义精度和舍入模式
 *     &#64;BigDecimalFormat(bdType = BigDecimalType.CUSTOM, scale = 4, roundingMode = RoundingMode.DOWN)
 *     private BigDecimal exchangeRate;
 *
 *     // 默认使用 CUSTOM 类型，scale=8，roundingMode=HALF_UP
 *     &#64;BigDecimalFormat
 *     private BigDecimal discount;
 * }
 * </pre>
 *
 * @see BigDecimalType 支持的 BigDecimal 类型枚举
 * @see RoundingMode 支持的舍入模式定义
 * @see BigDecimalTypeConfig 精度和舍入模式的默认配置项
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BigDecimalFormat {

    /**
     * BigDecimal 类型。
     * <p>
     * 指定该字段的精度类型，默认为 {@link BigDecimalType#CUSTOM}。
     *
     * @return BigDecimal 类型，默认为 CUSTOM
     */
    BigDecimalType bdType() default BigDecimalType.CUSTOM;

    /**
     * BigDecimal 精度（保留小数位数）。
     *
     * @return 精度（小数点后保留的位数），默认为 8
     */
    int scale() default 8;

    /**
     * BigDecimal 舍入模式。
     * <p>
     * 支持的舍入模式包括：
     * <ul>
     *   <li>{@link RoundingMode#UP} - 远离零方向舍入</li>
     *   <li>{@link RoundingMode#DOWN} - 向零方向舍入</li>
     *   <li>{@link RoundingMode#CEILING} - 向正无穷方向舍入</li>
     *   <li>{@link RoundingMode#FLOOR} - 向负无穷方向舍入</li>
     *   <li>{@link RoundingMode#HALF_UP} - 四舍五入</li>
     *   <li>{@link RoundingMode#HALF_DOWN} - 五舍六入</li>
     *   <li>{@link RoundingMode#HALF_EVEN} - 银行家舍入法</li>
     * </ul>
     *
     * @return 舍入模式，默认为 HALF_UP
     */
    RoundingMode roundingMode() default RoundingMode.HALF_UP;

}
