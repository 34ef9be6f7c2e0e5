/*
 * Serializable bean holding two error texts, one for front-end display and one detailed text not
 * usually shown; Lombok's @Data generates its accessors, equals, hashCode and toString.
 */
package com.dradanex.cloudt.common.base;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * <p>
 * 错误详细信息
 * </p>
 *
 *
 */
@Data
public class ErrorDetail implements Serializable {

    private static final long serialVersionUID = 8842620370463243129L;
    /**
     * 前端展示字体
     */
    @ApiModelProperty(value = "前端展示字体")
    private String msgFront;
    /**
     * 详细错误信息
     */
    @ApiModelProperty(value = "详细的错误信息，通常不用于前端展示")
    private String msgDetail;

}
