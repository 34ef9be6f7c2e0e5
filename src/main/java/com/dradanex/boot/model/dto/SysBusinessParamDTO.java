/*
 * Serializable data carrier for one parameter or field of a business operation. It is linked by
 * business object and operation codes and holds the field name, description and Java type. It also
 * carries an optional link to a related business object attribute, condition values, and data and
 * field permission flags. All members are plain get/set pairs without validation.
 */
package com.dradanex.boot.model.dto;

import java.io.Serializable;
import java.util.List;

public class SysBusinessParamDTO implements Serializable {


    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1978030364285045114L;
    private String businessObjectCode;
    private String businessOperationCode;
    /**
     * Like the other Boolean members, null here means unset and differs from false; unboxing an
     * unset value throws NullPointerException.
     */
    private Boolean entityField;
    /**
     * Holds a Boolean flag; getEntityClassName and setEntityClassName use the same Boolean type.
     */
    private Boolean entityClassName;
    private String fieldName;
    private String fieldDescription;
    private String fieldJavaType;
    private Boolean single;
    /**
     * 选项关联业务对象编码
     */
    private String relatedBusinessObject;
    /**
     * 选项关联业务对象属性
     */
    private String relatedField;
    /**
     * 条件编写
     */
    private List<String> values;

    /**
     * 数据权限是否启用
     */
    private Boolean dataPermissionEnabled;

    /**
     * 字段权限是否启用
     */
    private Boolean fieldPermissionEnabled;

    public String getBusinessObjectCode() {
        return businessObjectCode;
    }

    public String getBusinessOperationCode() {
        return businessOperationCode;
    }

    public Boolean getEntityField() {
        return entityField;
    }

    public Boolean getEntityClassName() {
        return entityClassName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldDescription() {
        return fieldDescription;
    }

    public String getFieldJavaType() {
        return fieldJavaType;
    }

    public Boolean getSingle() {
        return single;
    }

    /**
     * Null unless set; nothing here checks that it is set together with relatedField.
     */
    public String getRelatedBusinessObject() {
        return relatedBusinessObject;
    }

    public String getRelatedField() {
        return relatedField;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * object. It is null until setValues is called.
     */
    public List<String> getValues() {
        return values;
    }

    public Boolean getDataPermissionEnabled() {
        return dataPermissionEnabled;
    }

    public Boolean getFieldPermissionEnabled() {
        return fieldPermissionEnabled;
    }

    public void setBusinessObjectCode(String businessObjectCode) {
        this.businessObjectCode = businessObjectCode;
    }

    public void setBusinessOperationCode(String businessOperationCode) {
        this.businessOperationCode = businessOperationCode;
    }

    public void setEntityField(Boolean entityField) {
        this.entityField = entityField;
    }

    public void setEntityClassName(Boolean entityClassName) {
        this.entityClassName = entityClassName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setFieldDescription(String fieldDescription) {
        this.fieldDescription = fieldDescription;
    }

    public void setFieldJavaType(String fieldJavaType) {
        this.fieldJavaType = fieldJavaType;
    }

    public void setSingle(Boolean single) {
        this.single = single;
    }

    public void setRelatedBusinessObject(String relatedBusinessObject) {
        this.relatedBusinessObject = relatedBusinessObject;
    }

    public void setRelatedField(String relatedField) {
        this.relatedField = relatedField;
    }

    /**
     * Stores the reference it is given, so later changes to the caller's list show through
     * getValues.
     */
    public void setValues(List<String> values) {
        this.values = values;
    }

    public void setDataPermissionEnabled(Boolean dataPermissionEnabled) {
        this.dataPermissionEnabled = dataPermissionEnabled;
    }

    public void setFieldPermissionEnabled(Boolean fieldPermissionEnabled) {
        this.fieldPermissionEnabled = fieldPermissionEnabled;
    }
}
