/*
 * Resolves the current request token's role data-permission rules through a local cache, then
 * Redis, then a remote call, and turns them into BeanSearcher query parameters.
 * tenantAuthSearcherHandleEngine joins a tenant filter expression with a rule expression built by
 * ruleAuthBuilder and sets the result as the group expression. It also adds column settings for
 * the given API path, and it throws when no row rule applies. tenantSearcherHandleEngine applies
 * only the tenant filter. The group-expression helpers delegate to RoleDatePermissionColumnUtil.
 */
package com.dradanex.cloudt.core.dpr.service.impl;

import cn.zhxu.bs.util.MapBuilder;
import cn.zhxu.bs.util.MapUtils;

import com.dradanex.cloudt.authorization.core.SecurityContextUtil;
import com.dradanex.cloudt.core.dpr.content.DprRuleValueTypeEnum;
import com.dradanex.cloudt.core.dpr.service.RoleDataPermissionRuleCacheInterface;
import com.dradanex.cloudt.core.dpr.service.RoleDataPermissionRuleService;
import com.dradanex.cloudt.core.dpr.service.util.DataPermissionRuleServiceUtil;
import com.dradanex.cloudt.core.dpr.service.util.RoleDatePermissionColumnUtil;
import com.dradanex.cloudt.core.dpr.service.util.RoleDatePermissionRowUtil;
import com.dradanex.cloudt.core.tenant.support.TenantClientProvider;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleDataPermissionRuleServiceImpl implements RoleDataPermissionRuleService {
    private static final Logger log = LoggerFactory.getLogger(RoleDataPermissionRuleServiceImpl.class);
    @Autowired
    private TenantClientProvider tenantClientProvider;
    private final RoleDataPermissionRuleCacheInterface roleDataPermissionRuleCacheInterface;

    public RoleDataPermissionRuleServiceImpl(RoleDataPermissionRuleCacheInterface roleDataPermissionRuleCacheInterface) {
        this.roleDataPermissionRuleCacheInterface = roleDataPermissionRuleCacheInterface;
    }

    /**
     * 获取用户角色数据权限
     * 多级缓存策略处理权限
     * token实时刷新缓存  角色{本地缓存(caffeine)+远程缓存(Redis)+数据库(RPC调用master)}
     *
     * @return 数据权限内容
     */
    @Override
    public SysDprRoleApiRowColumnRuleDTO getUserRoleDpr() {
        String token = SecurityContextUtil.currentToken();
        // A null or empty token is rejected before any cache lookup, because the token is the key
        // in both cache tiers.
        if (token == null || "".equals(token)) {
            log.error("数据权限：获取Token为空 ");
            throw new RuntimeException("数据权限：获取Token为空");
        }

        // orElseGet is lazy, so Redis is read only on a local miss and the remote call is made
        // only when Redis also misses. A null remote result passes through as null.
        return roleDataPermissionRuleCacheInterface.getTokenDprLocalCache(token)
                .orElseGet(() -> roleDataPermissionRuleCacheInterface.getTokenDprRedisCache(token)
                        .orElseGet(() -> roleDataPermissionRuleCacheInterface.roleDataPermissionRuleRpc(token)));
    }

    /**
     * 获取用户角色数据权限的分组表达式
     *
     * @param params BeanSearcher 列表查询参数
     * @return groupExpression
     */
    @Override
    public String getBeanSearcherGroupExpr(Map<String, Object> params) {
        // Declared to return String, which narrows the interface's Object return type.
        return RoleDatePermissionColumnUtil.getBeanSearcherGroupExpr(params);
    }

    /**
     * 设置BeanSearcher 分组筛选表达式
     *
     * @param params                BeanSearcher 列表查询参数
     * @param groupStrExpr 分组表达式
     */
    @Override
    public void addSetBeanSearcherGroupExpr(Map<String, Object> params, String groupStrExpr) {
        RoleDatePermissionColumnUtil.addSetBeanSearcherGroupExpr(params, groupStrExpr);
    }

    /**
     * 数据权限：(租户ID+数据权限)：引擎处理+动态适配列表规则
     *
     * @param classBean 实例对象
     * @param params    查询参数
     * @param pathObj   接口路径
     * @return MapBuilder对象
     */
    @Override
    public MapBuilder tenantAuthSearcherHandleEngine(Class<?> classBean, Map<String, Object> params, String... pathObj) {
        // Rules are resolved before any builder work, so a blank token throws before params are
        // used.
        SysDprRoleApiRowColumnRuleDTO roelDprDto = getUserRoleDpr();
        MapBuilder mapBuilder = MapUtils.builder(params);
        // The tenant helper receives the builder as well as params and returns the tenant part of
        // the expression, which becomes the prefix below.
        StringBuilder groupTenantExpr = new StringBuilder(RoleDatePermissionColumnUtil.tenantBuilder(tenantClientProvider, mapBuilder, params)); // tip 1 租户ID过滤
        StringBuilder groupAuthExpr = new StringBuilder(); // tip 2  数据权限组装
        // Row rule list for pathObj drawn from the resolved rules. An empty list leaves
        // groupAuthExpr empty and leads to the exception below.
        List<SysDprRoleApiDataRuleListQueryDTO> startDto = RoleDatePermissionColumnUtil.apiPathRoleApiRowsRuleGroupDtoHandle(pathObj, roelDprDto); // 获取角色数据权限
        if (!startDto.isEmpty()) {
            StringBuilder ruleGroupExpr = ruleAuthBuilder(mapBuilder, startDto); // 组装分组表达式
            // ruleAuthBuilder always wraps its result in parentheses, so this check passes
            // whenever it was called. The result is the tenant part, then &, then the rule part: a
            // tenant part T and rules giving (A|B) produce T&(A|B).
            if (ruleGroupExpr.length() > 0) {
                groupAuthExpr = groupTenantExpr.append("&").append(ruleGroupExpr);
            }
        }
        // 判断是否有查询参数：进行行数据过滤
        if (groupAuthExpr.length() > 0) {
            // Reached only after rule text was appended, that is when at least one row rule
            // matched the path; only then are column settings considered.
            mapBuilder.groupExpr(groupAuthExpr.toString());    // 设置数据权限：行
            // 数据权限：列获取
            List<SysDpcRoleApiFieldsDTO> columnDto = RoleDatePermissionRowUtil.apiPathRoleApiColumnRuleGroupDtoHandle(pathObj, roelDprDto); // 获取角色的列数据权限
             // Column rules are optional; with none, only the row filter is set on the builder.
             if (columnDto != null && columnDto.size() > 0) {
                RoleDatePermissionColumnUtil.setColumnMapBuilder(columnDto, mapBuilder); // 设置数据权限：列
            }
            return mapBuilder;
        } else {
            // With no row rule for the path, the request fails instead of running the query under
            // the tenant filter alone.
            throw new RuntimeException("数据权限分组表达式 groupAuthExpr is null  ");
        }
    }

    //  TIP 1：组装规则动态表达式  收集相同的roleID的规则合并到一个分组里面
    @Override
    public StringBuilder ruleAuthBuilder(MapBuilder mapBuilder, List<SysDprRoleApiDataRuleListQueryDTO> ruleList) {
        // Counts rules across all roles, so each rule gets a distinct GROUP_STR entry whatever its
        // role. More rules than GROUP_STR has entries throws ArrayIndexOutOfBoundsException.
        int groupStrIndex = 0;
        // Counts finished roles so that | is placed between role segments and never after the last
        // one.
        int groupMapIndex = 0;
        StringBuilder groupExpr = new StringBuilder(); // 动态规则表达式
        //  收集相同的roleID的规则合并到一个分组里面
        Map<Long, List<SysDprRoleApiDataRuleListQueryDTO>> groupBy = ruleList.stream().collect(Collectors.groupingBy(SysDprRoleApiDataRuleListQueryDTO::getRoleId));

        // groupingBy collects into a map with no defined key order, so the order of role segments
        // in the expression is not fixed.
        for (Long key : groupBy.keySet()) {
            List<SysDprRoleApiDataRuleListQueryDTO> v = groupBy.get(key);
            // The sort is in place but only on the list groupingBy created, so the caller's
            // ruleList keeps its order. A null ruleOrder would throw here.
            Collections.sort(v, Comparator.comparing(SysDprRoleApiDataRuleListQueryDTO::getRuleOrder));  // 按规则顺序排序

            // 遍历分组集合内数据
            for (int i = 0; i < v.size(); i++) {
                SysDprRoleApiDataRuleListQueryDTO rule = v.get(i);
                // The same group name registers the rule's conditions on the builder and names the
                // rule's term in the expression text.
                String gStr = RoleDatePermissionColumnUtil.GROUP_STR[groupStrIndex++];
                mapBuilder.group(gStr);
                // The index and the role's rule count are passed so the appended text can depend
                // on the rule's position within its role.
                RoleDatePermissionColumnUtil.jointGroupExpr(i, v.size(), rule, gStr, groupExpr);      // 拼接分组表达式
                // 组装MapBuilder：根据数据规则value-Type做不同的转换
                String valueType = rule.getDprRuleValueType();
                // Only the FIXED, CUSTOM and SYS value types are converted. A null value type
                // throws NullPointerException at the first equals, and any other type is passed to
                // throwRuntimeException.
                if (valueType.equals(DprRuleValueTypeEnum.DPR_RULE_VALUE_TYPE_FIXED.name()) || valueType.equals(DprRuleValueTypeEnum.DPR_RULE_VALUE_TYPE_CUSTOM.name()) || valueType.equals(DprRuleValueTypeEnum.DPR_RULE_VALUE_TYPE_SYS.name())) {
                    DataPermissionRuleServiceUtil.dprRuleValueTypeMapBuilder(mapBuilder, rule);  // 组装MapBuilder：根据数据规则的类型做不同的转换
                } else {
                    DataPermissionRuleServiceUtil.throwRuntimeException("非法的value-type类型，请尽快联系管理员。：", rule); // 非法异常
                }
            }
            groupMapIndex++;
            // Example: role 7 with two rules and role 9 with one consume three group names, and a
            // single | is appended after whichever role comes first.
            if (groupMapIndex < groupBy.size()) {
                groupExpr.append("|");
            }
        }
        // The parentheses keep the whole role alternation as one operand when the caller prefixes
        // it with the tenant part and &. An empty ruleList still yields ().
        groupExpr.insert(0, "(");
        groupExpr.append(")");
        return groupExpr;
    }

    /**
     * 数据权限:(租户ID)：引擎处理
     *
     * @return MapBuilder
     */
    @Override
    public MapBuilder tenantSearcherHandleEngine(Class<?> beanClass, Map<String, Object> paraMap, String... pathObj) {
        MapBuilder mapBuilder = MapUtils.builder(paraMap);
        StringBuilder groupTenantExpr = new StringBuilder(RoleDatePermissionColumnUtil.tenantBuilder(tenantClientProvider, mapBuilder, paraMap)); // 租户ID过滤
        // With an empty tenant part no group expression is set, so the builder carries only the
        // copied parameters.
        if (groupTenantExpr.length() > 0) {
            mapBuilder.groupExpr(groupTenantExpr.toString());
        }
        return mapBuilder;
    }


}
