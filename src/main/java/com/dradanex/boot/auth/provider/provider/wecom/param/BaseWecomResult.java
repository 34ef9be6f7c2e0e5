/*
 * Base for WeCom reply types holding errcode and errmsg; isSuccess treats an absent or zero
 * errcode as success, so replies omitting the field pass.
 */
package com.dradanex.boot.auth.provider.provider.wecom.param;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Setter
public abstract class BaseWecomResult implements Serializable {
    private static final long serialVersionUID = -4372036722420535276L;

    /**
     * 返回码
     */
    @Getter
    private Integer errcode;

    /**
     * 对返回码的文本描述内容
     */
    @Getter
    private String errmsg;

    public boolean isSuccess() {
        return errcode == null || errcode == 0;
    }
}
