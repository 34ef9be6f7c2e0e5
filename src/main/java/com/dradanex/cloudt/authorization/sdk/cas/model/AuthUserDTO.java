/*
 * Extends the newer user DTO with an ID-type field for the deprecated SDK package. The fixed
 * serialVersionUID keeps the serialized form stable across recompiles.
 */
package com.dradanex.cloudt.authorization.sdk.cas.model;

import com.dradanex.cloudt.authorization.sdk.cas.common.IdType;

/**
 * 创建或更新用户请求参数
 *
 */
@Deprecated(since = "3.2.0")
public class AuthUserDTO extends com.dradanex.boot.auth.cas.model.AuthUserDTO {
    private static final long serialVersionUID = 7881991705022805574L;

    /**
     * Holds one enum value; it stays null until the setter is called.
     */
    private IdType idTypes;

    public IdType getIdTypes() {
        return idTypes;
    }

    public void setIdTypes(IdType idTypes) {
        this.idTypes = idTypes;
    }
}
