/*
 * Declares the entry points that resolve the current token's role data-permission rules. They turn
 * those rules, together with a tenant filter, into BeanSearcher query parameters that carry a
 * group filter expression and column settings.
 */
package com.dradanex.cloudt.core.dpr.service;

import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.List;
import java.util.Map;

public interface RoleDataPermissionRuleService {

    // 获取某个Token下的数据权限：本地缓存+Redis缓存+Master远程调用
    SysDprRoleApiRowColumnRuleDTO getUserRoleDpr();

    // 数据权限：获取用户数据权限-分组筛选表达式
    Object getBeanSearcherGroupExpr(Map<String, Object> params);

    // 数据权限：设置数据权限-分组筛选表达式
    void addSetBeanSearcherGroupExpr(Map<String, Object> params, String groupExpr);

    // 数据权限(+租户ID)：引擎处理+动态适配行|列规则
    MapBuilder tenantAuthSearcherHandleEngine(Class<?> classBean, Map<String, Object> params, String... pathObj);

    // 数据权限(租户ID)：引擎处理
    MapBuilder tenantSearcherHandleEngine(Class<?> beanClass, Map<String, Object> paraMap, String... pathObj);

    /**
     * Builds the combined rule expression from a rule list and registers each rule's group and
     * values on the given MapBuilder.
     */
    StringBuilder ruleAuthBuilder(MapBuilder mapBuilder, List<SysDprRoleApiDataRuleListQueryDTO> ruleList);
}
