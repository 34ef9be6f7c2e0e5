/*
 * Holds simple type names as string constants, grouped into numeric, temporal, string-like and
 * boolean kinds. The class only carries constants and cannot be instantiated.
 */
package com.dradanex.boot.datasecurity.jpa.strategy;

public final class TypeNames {
    // 数值类型
    public static final String INTEGER = "Integer";
    public static final String LONG = "Long";
    public static final String DOUBLE = "Double";
    public static final String FLOAT = "Float";
    public static final String SHORT = "Short";
    public static final String BYTE = "Byte";
    public static final String BIG_DECIMAL = "BigDecimal";

    // 时间类型
    public static final String LOCAL_DATE_TIME = "LocalDateTime";
    public static final String LOCAL_DATE = "LocalDate";
    public static final String LOCAL_TIME = "LocalTime";

    // 字符串类型
    public static final String STRING = "String";
    public static final String CHARACTER = "Character";
    public static final String TEXT = "Text";

    // 其他类型
    public static final String BOOLEAN = "Boolean";

    /**
     * Throws even when invoked through reflection, so a reflective construction attempt still
     * fails.
     */
    private TypeNames() {
        throw new AssertionError("Cannot instantiate " + TypeNames.class.getSimpleName());
    }
}
