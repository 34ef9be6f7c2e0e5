/*
 * Lists the operation types with their display descriptions. They fall into three groups: record
 * operations (create, save, query, paged query, edit, delete, logical delete), file transfers
 * (export, import, upload, download) and approval workflow steps, with ELSE as the catch-all.
 * Names resolve to constants through a map built once, at class load.
 */
package com.dradanex.boot.log.common;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>Title: OperationTypeEnum </p>
 * <p>Description: 操作类型 APIPost接口文档导入用 </p>
 *
 */
@Deprecated(since = "3.2.6")
public enum OperationTypeEnum {
    ADD("创建"),
    SAVE("保存"),
    SELECT_PAGE("分页查询"),
    SELECT("查询"),
    UPDATE("编辑"),
    DELETE("删除"),
    DELETE_LOGICALLY("逻辑删除"),

    EXPORT("导出"),
    IMPORT("导入"),
    UPLOAD("上传"),
    DOWNLOAD("下载"),

    APPROVE_SUBMIT("审批提交"),
    APPROVE_OK("审批通过"),
    APPROVE_REJECT("审批驳回"),
    APPROVE_REVOCATION("审批撤销"),
    APPROVE_DELEGATE("审批委派"),
    APPROVE_TRANSFER("审批转派"),

    ELSE("其他");

    private final String description;

    private static final Map<String, OperationTypeEnum> VALUE_MAP
            = Arrays.stream(OperationTypeEnum.values())
            .collect(Collectors.toMap(Enum::name, t -> t, (t1, t2) -> t1));

    OperationTypeEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns null for null input or for any name not spelled exactly like a constant, such as
     * "add"; valueOf would throw in that case.
     */
    public static OperationTypeEnum parse(String value) {
        if (value == null) {
            return null;
        }
        return VALUE_MAP.get(value);
    }
}
