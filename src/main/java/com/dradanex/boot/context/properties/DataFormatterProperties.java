package com.dradanex.boot.context.properties;

import java.math.RoundingMode;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据格式化配置
 * <p>
 * BigDecimal各类型的默认精度及舍入模式，与{@link com.dradanex.boot.web.formatter.BigDecimalTypeConfig}读取同样的配置
 */
@ConfigurationProperties(prefix = DataFormatterProperties.CONFIG_PREFIX)
public class DataFormatterProperties {

    public static final String CONFIG_PREFIX = "big-decimal-type";

    /**
     * 是否按{@link com.dradanex.boot.web.formatter.BigDecimalFormat}格式化BigDecimal输出
     */
    private boolean enabled = true;

    /**
     * 金额
     */
    private TypeFormat amount = new TypeFormat();

    /**
     * 价格
     */
    private TypeFormat price = new TypeFormat();

    /**
     * 数量
     */
    private TypeFormat quantity = new TypeFormat();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public TypeFormat getAmount() {
        return amount;
    }

    public void setAmount(TypeFormat amount) {
        this.amount = amount;
    }

    public TypeFormat getPrice() {
        return price;
    }

    public void setPrice(TypeFormat price) {
        this.price = price;
    }

    public TypeFormat getQuantity() {
        return quantity;
    }

    public void setQuantity(TypeFormat quantity) {
        this.quantity = quantity;
    }

    public static class TypeFormat {
        /**
         * 默认精度
         */
        private int defaultScale = 4;

        /**
         * 默认舍入模式，取值同{@link RoundingMode#valueOf(int)}，默认4（HALF_UP）
         */
        private int defaultRoundingMode = RoundingMode.HALF_UP.ordinal();

        public int getDefaultScale() {
            return defaultScale;
        }

        public void setDefaultScale(int defaultScale) {
            this.defaultScale = defaultScale;
        }

        public int getDefaultRoundingMode() {
            return defaultRoundingMode;
        }

        public void setDefaultRoundingMode(int defaultRoundingMode) {
            this.defaultRoundingMode = defaultRoundingMode;
        }
    }
}
