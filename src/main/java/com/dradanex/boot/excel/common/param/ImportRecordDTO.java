package com.dradanex.boot.excel.common.param;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.time.LocalDateTime;

@Data
@ToString
@EqualsAndHashCode
public class ImportRecordDTO implements Serializable {
    private static final long serialVersionUID = 259138592826802766L;

    /***
     * 记录ID
     */
    private Long id;

    /***
     * 上传用户名称
     */
    private String userName;

    /***
     * 上传文件编码
     */
    private String fileCode;

    /***
     * 上传记录时间
     */
    private LocalDateTime timeImport;

    /***
     * 上传完成时间
     */
    private LocalDateTime timeFinish;

    /***
     * 上传是否完结
     */
    private Boolean finish;

    /***
     * 导入总数
     */
    private Long numTotal;

    /***
     * 导入成功数量
     */
    private Long numSuc;

    /***
     * 失败记录文件编码
     */
    private String failFileCode;

    /***
     * 失败原因
     */
    private String failReason;

    /***
     * 自定义失败信息
     */
    private String failMsgCustom;
}
