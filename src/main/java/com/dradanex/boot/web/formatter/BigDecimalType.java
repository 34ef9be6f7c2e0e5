package com.dradanex.boot.web.formatter;

/**
 * BigDecimal 类型枚举。
 * <p>
 * 定义系统中支持的 BigDecimal 字段类型，用于指定不同业务场景下的精度和舍入规则。
 * 不同类型可以在配置文件中设置不同的默认精度和舍入模式。
 *
 * @see BigDecimalFormat 使用此枚举的注解
 */
public enum BigDecimalType {

    /**
     * 金额类型。
     * <p>用于货币金额，默认精度：4位小数，舍入模式：HALF_UP（四舍五入）。</p>
     */
    AMOUNT,

    /**
     * 价格类型。
     * <p>用于价格场景，默认精度：4位小数，舍入模式：HALF_UP（四舍五入）。</p>
     */
    PRICE,

    /**
     * 数量类型。
     * <p>用于数量场景，默认精度：4位小数，舍入模式：HALF_UP（四舍五入）。</p>
     */
    QUANTITY,

    /**
     * 自定义类型。
     * <p>使用 {@link BigDecimalFormat#scale()} 和 {@link BigDecimalFormat#roundingMode()}
     * 属性指定的精度和舍入模式，默认精度：8位小数，舍入模式：HALF_UP（四舍五入）。</p>
     */
    CUSTOM

}
