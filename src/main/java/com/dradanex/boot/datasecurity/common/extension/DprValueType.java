package com.dradanex.boot.datasecurity.common.extension;

/**
 * 数据权限规则值类型
 **/
public interface DprValueType {
    /**
     * 数据类型编码不允许冲突|前缀+英文+大写+下划线
     *
     * @return 不允许重复
     */
    String code();

    /**
     * 数据类型名称
     *
     * @return 数据名称
     */
    String showName();

    /**
     * 数据类型描述
     *
     * @return 描述
     */
    String description();

    /**
     * 排序号: 按照升序排序
     */
    default float sortNo() {
        return Integer.MAX_VALUE;
    }

    /**
     * 是否启用
     */
    default boolean enabled(){
        return true;
    }

    /**
     * 全部数据标识，拥有全部数据权限。
     */
    String ALL_DATA = "DPR_SYS_INTERNALLY_ALL";
}
