/*
 * Serializable data carrier for one operation of a business object. It is keyed by app code,
 * business object code and operation code, and holds permission settings plus the API URL and
 * method the operation maps to. Every member is a plain field with a get/set pair and no checks.
 */
package com.dradanex.boot.model.dto;

import java.io.Serializable;

public class SysBusinessOperationDTO  implements Serializable {

    /**
     * Each DTO keeps its own serialVersionUID; changing this value makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 4852768677101606464L;

    private String appCode;
    private String businessObjectCode;
    private String operationCode;
    private String operationDescription;

    private String permissionRef;
    /**
     * Boxed Boolean flags: null means not set, which is different from false. Unboxing an unset
     * flag in a condition throws NullPointerException.
     */
    private Boolean permissionEnabled;
    private Boolean fieldPermissionAutoFilter;
    /**
     * Stored as given: nothing here checks the URL format or limits the method to known HTTP
     * verbs.
     */
    private String apiUrl;
    private String apiMethod;

    public String getAppCode() {
        return appCode;
    }

    public String getBusinessObjectCode() {
        return businessObjectCode;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public String getOperationDescription() {
        return operationDescription;
    }

    public String getPermissionRef() {
        return permissionRef;
    }

    public Boolean getPermissionEnabled() {
        return permissionEnabled;
    }

    public Boolean getFieldPermissionAutoFilter() {
        return fieldPermissionAutoFilter;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getApiMethod() {
        return apiMethod;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setBusinessObjectCode(String businessObjectCode) {
        this.businessObjectCode = businessObjectCode;
    }

    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    public void setOperationDescription(String operationDescription) {
        this.operationDescription = operationDescription;
    }

    public void setPermissionRef(String permissionRef) {
        this.permissionRef = permissionRef;
    }

    public void setPermissionEnabled(Boolean permissionEnabled) {
        this.permissionEnabled = permissionEnabled;
    }

    public void setFieldPermissionAutoFilter(Boolean fieldPermissionAutoFilter) {
        this.fieldPermissionAutoFilter = fieldPermissionAutoFilter;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setApiMethod(String apiMethod) {
        this.apiMethod = apiMethod;
    }
}
