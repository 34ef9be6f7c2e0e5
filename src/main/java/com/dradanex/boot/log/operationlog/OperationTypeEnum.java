/*
 * Lists the kinds of operation an operation log can record: create, save, queries, edits, physical
 * and logical deletes, import and export, upload and download, five approval actions and a
 * catch-all ELSE. Each constant carries a Chinese description, and parse maps a constant name back
 * to the constant through a map built once at class load.
 */
package com.dradanex.boot.log.operationlog;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 操作类型
 */
public enum OperationTypeEnum {

    /**
     * 创建
     */
    ADD("创建"),
    /**
     * 保存
     * */
    SAVE("保存"),
    /**
     * 分页查询
     * */
    SELECT_PAGE("分页查询"),
    /**
     * 查询
     * */
    SELECT("查询"),
    /**
     * 编辑
     * */
    UPDATE("编辑"),
    /**
     * 删除
     * */
    DELETE("删除"),
    /**
     * 逻辑删除
     * */
    DELETE_LOGICALLY("逻辑删除"),
    /**
     * 导出
     * */
    EXPORT("导出"),
    /**
     * 导入
     * */
    IMPORT("导入"),
    /**
     * 上传
     * */
    UPLOAD("上传"),
    /**
     * 下载
     * */
    DOWNLOAD("下载"),

    /**
     * 审批通过
     * */
    APPROVE_OK("审批通过"),
    /**
     * 审批驳回
     * */
    APPROVE_REJECT("审批驳回"),
    /**
     * 审批撤销
     * */
    APPROVE_REVOCATION("审批撤销"),
    /**
     * 审批委派
     * */
    APPROVE_DELEGATE("审批委派"),
    /**
     * 审批转派
     * */
    APPROVE_TRANSFER("审批转派"),

    /**
     * 其他
     * */
    ELSE("其他"),

    ;


    private final String description;

    /**
     * Built after all seventeen constants are initialised and keyed by name, so
     * parse("SELECT_PAGE") returns SELECT_PAGE while parse("查询") returns null.
     */
    private static final Map<String, OperationTypeEnum> VALUE_MAP =
            Arrays.stream(OperationTypeEnum.values())
                    .collect(Collectors.toMap(Enum::name, (t)-> t, (t1, t2) -> t1));

    OperationTypeEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static OperationTypeEnum parse(String value) {
        if (value == null) {
            return null;
        }
        return VALUE_MAP.get(value);
    }
}
