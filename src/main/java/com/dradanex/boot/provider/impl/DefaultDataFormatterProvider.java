package com.dradanex.boot.provider.impl;

import com.dradanex.boot.context.properties.DataFormatterProperties;
import com.dradanex.boot.provider.DataFormatterProvider;
import com.dradanex.boot.web.formatter.BigDecimalFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 默认的数据格式化，按配置的各类型精度输出
 */
public class DefaultDataFormatterProvider implements DataFormatterProvider {

    private final DataFormatterProperties properties;

    public DefaultDataFormatterProvider(DataFormatterProperties properties) {
        this.properties = properties;
    }

    @Override
    public boolean supportBigDecimal() {
        return properties.isEnabled();
    }

    @Override
    public BigDecimal format(BigDecimal source, BigDecimalFormat format) {
        if (format == null) {
            return source;
        }
        DataFormatterProperties.TypeFormat typeFormat;
        switch (format.bdType()) {
            case AMOUNT:
                typeFormat = properties.getAmount();
                break;
            case PRICE:
                typeFormat = properties.getPrice();
                break;
            case QUANTITY:
                typeFormat = properties.getQuantity();
                break;
            default:
                return source.setScale(format.scale(), format.roundingMode());
        }
        return source.setScale(typeFormat.getDefaultScale(), RoundingMode.valueOf(typeFormat.getDefaultRoundingMode()));
    }
}
