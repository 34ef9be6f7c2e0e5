package com.dradanex.boot.common.param;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 编码名称
 */
@Data
@NoArgsConstructor
public class CodeNameParam implements Serializable {
    private static final long serialVersionUID = 3217645309475921838L;

    private String code;

    private String name;

    public CodeNameParam(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
