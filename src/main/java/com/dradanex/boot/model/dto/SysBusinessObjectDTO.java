/*
 * Serializable data carrier for a business object: its app code, code, name and entity class name,
 * plus the operations and parameters attached to it. Accessors are plain get/set pairs with no
 * checks or copying. The lists returned are the stored instances and are null until set.
 */
package com.dradanex.boot.model.dto;

import java.io.Serializable;
import java.util.List;

public class SysBusinessObjectDTO implements Serializable {

    private static final long serialVersionUID = 4852768677101606463L;

    private String appCode;
    private String code;
    private String name;
    private String entityClassName;

    /**
     * Each element carries its own businessObjectCode, and nothing here checks that it matches
     * this object's code.
     */
    private List<SysBusinessOperationDTO> operationList;
    private List<SysBusinessParamDTO> paramList;

    public String getAppCode() {
        return appCode;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getEntityClassName() {
        return entityClassName;
    }

    public List<SysBusinessOperationDTO> getOperationList() {
        return operationList;
    }

    public List<SysBusinessParamDTO> getParamList() {
        return paramList;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEntityClassName(String entityClassName) {
        this.entityClassName = entityClassName;
    }

    public void setOperationList(List<SysBusinessOperationDTO> operationList) {
        this.operationList = operationList;
    }

    public void setParamList(List<SysBusinessParamDTO> paramList) {
        this.paramList = paramList;
    }
}
