/*
 * Carries a basic organization record between layers: its id and codes, a parent link held both as
 * id and as code, display names, type, enabled flag, ouId and remark. Equality and hashing rest on
 * id alone, so two instances with the same id are equal even when every other field differs.
 * getPrettyName picks the label to show, preferring the short name.
 */
package com.dradanex.cloudt.system.dto;

import java.io.Serializable;

public class SysOrgBasicDTO implements Serializable {
    private static final long serialVersionUID = -1731468184547026986L;

    private Long id;

    private String code;

    private String outerCode;

    private String name;

    private Long parentId;

    private String parentCode;

    private String shortName;

    private String type;

    private Boolean enabled;

    private Long ouId;

    private String remark;

    /**
     * Returns shortName unless it is null or blank after trimming, and otherwise falls back to
     * name, which may itself be null; for example shortName "  " with name "Head Office" yields
     * "Head Office".
     */
    public String getPrettyName() {
        if (shortName == null || shortName.trim().length() == 0) {
            return name;
        } else {
            return shortName;
        }
    }

    /**
     * Hashes only the id so hashCode stays consistent with equals; every instance whose id is null
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        return this.getId() == null ? 0 : this.getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test rejects null and other types, and also accepts subclasses.
        if (obj instanceof SysOrgBasicDTO) {
            SysOrgBasicDTO other = (SysOrgBasicDTO) obj;
            // Two instances that both lack an id count as equal, so several records not yet given
            // an id collapse into one entry in a HashSet or HashMap.
            if (this.getId() == null) {
                return other.getId() == null;
            } else {
                return this.getId().equals(other.getId());
            }
        } else {
            return false;
        }
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getOuterCode() {
        return outerCode;
    }

    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getParentCode() {
        return parentCode;
    }

    public String getShortName() {
        return shortName;
    }

    public String getType() {
        return type;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Long getOuId() {
        return ouId;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Changing the id changes both hashCode and equals, so an instance must not get a new id while
     * it is held in a hash-based collection.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOuterCode(String outerCode) {
        this.outerCode = outerCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setOuId(Long ouId) {
        this.ouId = ouId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        // Prints every field, including null values, rather than the pretty name.
        return "SysOrgBasicDTO(id=" + this.getId() + ", code=" + this.getCode() + ", outerCode=" + this.getOuterCode() + ", name=" + this.getName() + ", parentId=" + this.getParentId() + ", parentCode=" + this.getParentCode() + ", shortName=" + this.getShortName() + ", type=" + this.getType() + ", enabled=" + this.getEnabled() + ", ouId=" + this.getOuId() + ", remark=" + this.getRemark() + ")";
    }
}
