package com.dradanex.cloudt.common.base.param;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * 导出列
 */
@ApiModel("导出列")
public class ExportColumnParam implements Serializable {
    private static final long serialVersionUID = -1513795151279946431L;

    @ApiModelProperty(value = "字段名", position = 1)
    private String field;

    @ApiModelProperty(value = "列标题", position = 2)
    private String title;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
