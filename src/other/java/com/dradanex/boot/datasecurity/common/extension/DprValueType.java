package com.dradanex.boot.datasecurity.common.extension;

/**
 * 权限规则值的类型，用于拓展权限规则值的类型
 *
 */
public interface DprValueType {
    /**
     * 权限规则值的类型标识
     *
     * @return 规则取值类型标识
     */
    String code();

    /**
     * 权限规则值的类型名称
     *
     * @return 规则取值类型名称
     */
    String showName();

    /**
     * 权限规则值的类型描述
     *
     * @return 规则取值类型描述
     */
    String description();

    /**
     * 获取排序号，方便权限规则设置时，在前端页面作为选择项的列表参考
     *
     * @return 排序号
     */
    default float sortNo() {
        return 2.1474836E9F;
    }

    /**
     * 是否生效，如果返回false，前端不显示该类型
     *
     * @return 是否生效
     */
    default boolean enabled() {
        return true;
    }
}
