package com.dradanex.boot.datasecurity.support;

import cn.zhxu.bs.implement.GroupPairResolver;

/**
 * Bean Searcher 分组条件解析：把逻辑分组（含数据权限分组 DPRaa…DPRzz 与租户分组 tenantIdGroup）
 * 按字段拆分为 where 与 having 两部分，沿用 Bean Searcher 的解析方式
 */
public class CloudtGroupPairResolver extends GroupPairResolver {
}
