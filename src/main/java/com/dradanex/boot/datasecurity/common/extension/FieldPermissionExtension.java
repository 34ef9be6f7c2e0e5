package com.dradanex.boot.datasecurity.common.extension;

import java.util.Set;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * 字段权限接口，可不实现该接口，也可在用户权限获取时，一并获取该权限信息
 *
 */
@FunctionalInterface
public interface FieldPermissionExtension {
    /**
     * 获取对象的字段不可读字段信息，不包括可写字段
     *
     * @param target 要处理的对象
     * @param fields 要处理的字段
     * @return 返回不可读字段信息
     */
    Set<String> getUnreadableFields(@NotNull Object target, @NotEmpty Set<String> fields);
}
