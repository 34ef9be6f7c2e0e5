package com.dradanex.boot.web.formatter;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * BigDecimal 类型默认配置。
 * <p>
 * 定义不同 {@link com.dradanex.boot.web.formatter.BigDecimalType} 类型的默认精度和舍入模式。
 * 这些配置值可以从配置文件中读取，也可以通过 setter 方法进行修改。
 * <p>
 * 配置项前缀：bigDecimalType
 * <ul>
 *   <li>bigDecimalType.amount.defaultScale - 金额类型默认精度</li>
 *   <li>bigDecimalType.amount.defaultRoundingMode - 金额类型默认舍入模式</li>
 *   <li>bigDecimalType.price.defaultScale - 价格类型默认精度</li>
 *   <li>bigDecimalType.price.defaultRoundingMode - 价格类型默认舍入模式</li>
 *   <li>bigDecimalType.quantity.defaultScale - 数量类型默认精度</li>
 *   <li>bigDecimalType.quantity.defaultRoundingMode - 数量类型默认舍入模式</li>
 * </ul>
 *
 * @see com.dradanex.boot.web.formatter.BigDecimalType
 */
@Data
@Configuration
public class BigDecimalTypeConfig {

    /**
     * {@link com.dradanex.boot.web.formatter.BigDecimalType#AMOUNT} 类型默认精度，默认为 4。
     */
    @Value("${bigDecimalType.amount.defaultScale:4}")
    private int amountScale;

    /**
     * {@link com.dradanex.boot.web.formatter.BigDecimalType#AMOUNT} 类型默认舍入模式，默认为 4（HALF_UP）。
     */
    @Value("${bigDecimalType.amount.defaultRoundingMode:4}")
    private int amountRoundingMode;

    /**
     * {@link com.dradanex.boot.web.formatter.BigDecimalType#PRICE} 类型默认精度，默认为 4。
     */
    @Value("${bigDecimalType.price.defaultScale:4}")
    private int priceScale;

    /**
     * {@link com.dradanex.boot.web.formatter.BigDecimalType#PRICE} 类型默认舍入模式，默认为 4（HALF_UP）。
     */
    @Value("${bigDecimalType.price.defaultRoundingMode:4}")
    private int priceRoundingMode;

    /**
     * {@link com.dradanex.boot.web.formatter.BigDecimalType#QUANTITY} 类型默认精度，默认为 4。
     */
    @Value("${bigDecimalType.quantity.defaultScale:4}")
    private int quantityScale;

    /**
     * {@link com.dradanex.boot.web.formatter.BigDecimalType#QUANTITY} 类型默认舍入模式，默认为 4（HALF_UP）。
     */
    @Value("${bigDecimalType.quantity.defaultRoundingMode:4}")
    private int quantityRoundingMode;

}
