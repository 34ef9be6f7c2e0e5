/*
 * Carries the inputs one predicate builder needs: the QueryDSL path metadata of the entity, the
 * table and field codes, the raw field value as text and the UDC type. Builders read it through
 * the getters. Equality, hashing and toString cover all five fields, so two instances holding the
 * same values compare equal and hash alike.
 */
package com.dradanex.cloudt.core.security.dataauth.metadata;

import com.querydsl.core.types.PathMetadata;

/**
 * <p>说明：元数据构建查询条件的数据传输对象</p>
 *
 */
public class MateDataPredicateParam {
    /**
     * Parent path metadata; the Integer builder passes it to JpaMetadataUtil to create the path of
     * the field named by fieldCode.
     */
    private PathMetadata metadata;
    private String tableCode;
    private String fieldCode;
    /**
     * Kept as a string even for numeric columns; builders split it and, for Integer columns, parse
     * each piece, so a non-numeric piece there throws NumberFormatException.
     */
    private String fieldValue;
    private String fieldUdcType;

    public PathMetadata getMetadata() {
        return metadata;
    }

    public String getTableCode() {
        return tableCode;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getFieldUdcType() {
        return fieldUdcType;
    }

    public void setMetadata(PathMetadata metadata) {
        this.metadata = metadata;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public void setFieldUdcType(String fieldUdcType) {
        this.fieldUdcType = fieldUdcType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MateDataPredicateParam)) return false;
        MateDataPredicateParam other = (MateDataPredicateParam) o;
        // Asks the other side as well, so a subclass that overrides canEqual to refuse this type
        // keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        Object this$metadata = this.getMetadata();
        Object other$metadata = other.getMetadata();
        // Each field check treats two nulls as equal and a null against a value as different.
        if (this$metadata == null ? other$metadata != null : !this$metadata.equals(other$metadata)) return false;
        Object this$tableCode = this.getTableCode();
        Object other$tableCode = other.getTableCode();
        if (this$tableCode == null ? other$tableCode != null : !this$tableCode.equals(other$tableCode)) return false;
        Object this$fieldCode = this.getFieldCode();
        Object other$fieldCode = other.getFieldCode();
        if (this$fieldCode == null ? other$fieldCode != null : !this$fieldCode.equals(other$fieldCode)) return false;
        Object this$fieldValue = this.getFieldValue();
        Object other$fieldValue = other.getFieldValue();
        if (this$fieldValue == null ? other$fieldValue != null : !this$fieldValue.equals(other$fieldValue))
            return false;
        Object this$fieldUdcType = this.getFieldUdcType();
        Object other$fieldUdcType = other.getFieldUdcType();
        if (this$fieldUdcType == null ? other$fieldUdcType != null : !this$fieldUdcType.equals(other$fieldUdcType))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MateDataPredicateParam;
    }

    @Override
    public int hashCode() {
        // Mixes the five fields in the same order equals checks them, using 43 for a null field;
        // with every field null the result runs 1*59+43=102, then 6061, 357642, 21100921 and
        // finally 1244954382, and larger values wrap on int overflow.
        final int PRIME = 59;
        int result = 1;
        Object $metadata = this.getMetadata();
        result = result * PRIME + ($metadata == null ? 43 : $metadata.hashCode());
        Object $tableCode = this.getTableCode();
        result = result * PRIME + ($tableCode == null ? 43 : $tableCode.hashCode());
        Object $fieldCode = this.getFieldCode();
        result = result * PRIME + ($fieldCode == null ? 43 : $fieldCode.hashCode());
        Object $fieldValue = this.getFieldValue();
        result = result * PRIME + ($fieldValue == null ? 43 : $fieldValue.hashCode());
        Object $fieldUdcType = this.getFieldUdcType();
        result = result * PRIME + ($fieldUdcType == null ? 43 : $fieldUdcType.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MateDataPredicateParam(metadata=" + this.getMetadata() + ", tableCode=" + this.getTableCode() + ", fieldCode=" + this.getFieldCode() + ", fieldValue=" + this.getFieldValue() + ", fieldUdcType=" + this.getFieldUdcType() + ")";
    }
}
