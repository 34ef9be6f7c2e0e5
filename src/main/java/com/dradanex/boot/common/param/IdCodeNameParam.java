package com.dradanex.boot.common.param;

import lombok.Data;

import java.io.Serializable;

/**
 * ID、编码、名称
 */
@Data
public class IdCodeNameParam implements Serializable {
    private static final long serialVersionUID = -5372938826419374802L;

    private Long id;

    private String code;

    private String name;
}
