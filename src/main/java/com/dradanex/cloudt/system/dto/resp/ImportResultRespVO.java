package com.dradanex.cloudt.system.dto.resp;

import cn.hutool.core.util.ObjectUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@ApiModel(description = "导入结果")
@Data
@Builder
public class ImportResultRespVO implements Serializable {
    private static final long serialVersionUID = -2819268049473549541L;
    /**
     * 是否是同步导入
     */
    @ApiModelProperty(value = "是否是同步导入", position = 1)
    private Boolean sync;

    /**
     * 同步导入结果
     */
    @ApiModelProperty(value = "同步导入结果", position = 2)
    private SyncResult syncResult;

    /**
     * 异步导入结果
     */
    @ApiModelProperty(value = "异步导入结果", position = 3)
    private AsyncResult asyncResult;

    /**
     * 构造器
     */
    ImportResultRespVO(Boolean sync, SyncResult syncResult, AsyncResult asyncResult) {
        this.sync = sync;
        this.syncResult = syncResult;
        this.asyncResult = asyncResult;
    }

    /**
     * 同步导入结果
     */
    @ApiModel(value = "cloudt_ImportResult_SyncResult", description = "同步导入结果")
    @Data
    @Builder
    public static class SyncResult implements Serializable {
        private static final long serialVersionUID = 5467202772116021540L;
        /**
         * 导入总数
         */
        @ApiModelProperty(value = "导入总数", position = 1)
        private Integer total;

        /**
         * 导入成功数量
         */
        @ApiModelProperty(value = "导入成功数量", position = 2)
        private Integer numSuccess;

        /**
         * 导入失败数量
         */
        @ApiModelProperty(value = "导入失败数量", position = 3)
        private Integer numFail;

        /**
         * 导入失败的文件编码
         */
        @ApiModelProperty(value = "导入失败的文件编码", position = 4)
        private String failFileCode;

        /**
         * 导入失败的原因，所有失败的提示消息
         */
        @ApiModelProperty(value = "导入失败原因，按需返回", position = 5)
        private List<String> failRecords;

        /**
         * 导入成功的记录
         */
        @ApiModelProperty(value = "导入成功的记录，按需返回", position = 6)
        private List<? extends Serializable> dataSuccess;

        /**
         * 导入失败的记录
         */
        @ApiModelProperty(value = "导入失败的记录，按需返回", position = 7)
        private List<? extends Serializable> dataFail;

        /**
         * 自定义失败信息，空则使用系统默认的
         */
        @ApiModelProperty(value = "自定义失败信息，空则使用系统默认的", position = 8)
        private String failMsgCustom;

        /**
         * 获取导入失败数
         *
         * @return 如果导入失败数字段有值，返回之；否则用总数减成功数
         */
        public Integer getNumFail() {
            if (null == numFail) {
                // 总数 - 成功数
                return ObjectUtil.defaultIfNull(total, 0) - ObjectUtil.defaultIfNull(numSuccess, 0);
            } else {
                return numFail;
            }
        }
    }

    /**
     * 异步导入结果
     */
    @ApiModel(value = "cloudt_ImportResult_AsyncResult", description = "异步导入结果")
    @Data
    @Builder
    public static class AsyncResult implements Serializable {
        private static final long serialVersionUID = -8128558468641849223L;
        /**
         * 导入记录标识
         */
        @ApiModelProperty( "导入记录标识")
        private Long importId;
    }
}
