package com.dradanex.boot.support.serializer;

import com.dradanex.boot.provider.DataFormatterProvider;
import com.dradanex.boot.web.formatter.BigDecimalFormat;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * BigDecimal序列化，按字段上的{@link BigDecimalFormat}格式化
 */
public class BigDecimalSerializer extends JsonSerializer<BigDecimal> implements ContextualSerializer {

    private final DataFormatterProvider dataFormatterProvider;
    private final BigDecimalFormat format;

    public BigDecimalSerializer(DataFormatterProvider dataFormatterProvider) {
        this(dataFormatterProvider, null);
    }

    private BigDecimalSerializer(DataFormatterProvider dataFormatterProvider, BigDecimalFormat format) {
        this.dataFormatterProvider = dataFormatterProvider;
        this.format = format;
    }

    @Override
    public void serialize(BigDecimal value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if (format != null && dataFormatterProvider.supportBigDecimal()) {
            value = dataFormatterProvider.format(value, format);
        }
        gen.writeNumber(value);
    }

    @Override
    public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) {
        BigDecimalFormat annotation = property == null ? null : property.getAnnotation(BigDecimalFormat.class);
        return annotation == null ? this : new BigDecimalSerializer(dataFormatterProvider, annotation);
    }
}
