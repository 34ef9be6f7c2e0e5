/*
 * Builds Bean Searcher query parameters that limit results to the current tenant and, when the
 * user's roles carry data permission rules, to the rows and columns those rules allow.
 * tenantAuthSearcherHandleEngine starts from the caller's parameter map and adds the tenant group.
 * It rejects rules naming fields the bean lacks, then turns the role rules into named parameter
 * groups joined into one group expression through ruleAuthBuilder and appendAuthExp, and finally
 * applies column restrictions. Rules are grouped by role code; roles are ORed together, rules
 * inside a role use that role's relation, and nested rule groups recurse.
 * tenantSearcherHandleEngine applies only the tenant condition.
 */
package com.dradanex.boot.datasecurity.dpr.beansearcher;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.zhxu.bs.util.MapBuilder;
import cn.zhxu.bs.util.MapUtils;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.datasecurity.common.DataSecurityUtil;
import com.dradanex.boot.datasecurity.common.extension.DprValueType;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleConditionEnum;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleRelationEnum;
import com.dradanex.boot.datasecurity.dpr.service.util.DataPermissionRuleServiceUtil;
import com.dradanex.boot.datasecurity.dpr.service.util.RoleDatePermissionColumnUtil;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.system.dto.BaseDataSecurityRuleDTO;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class BeanSearcherPermissionRuleServiceImpl implements BeanSearcherPermissionRuleService {

    private static final Logger logger = CloudtBootLoggerFactory.SECURITY_DATA.getLogger(BeanSearcherPermissionRuleServiceImpl.class);

    /**
     * Passed to the tenant expression builders so they can resolve the current tenant.
     */
    private final TenantClientProvider tenantClientProvider;

    public BeanSearcherPermissionRuleServiceImpl(TenantClientProvider tenantClientProvider) {
        this.tenantClientProvider = tenantClientProvider;
    }

    /**
     * 获取用户 所持有的行级列级别的数据
     *
     */
    @Override
    public SysDprRoleApiRowColumnRuleDTO getUserRoleDpr() {
        // The result may be null; tenantAuthSearcherHandleEngine treats null as having no row or
        // column rules.
        return DataSecurityUtil.getDataPermission();
    }

    /**
     * 获取行列级权限
     */
    @Override
    public String getBeanSearcherGroupExpr(Map<String, Object> params) {
        return RoleDatePermissionColumnUtil.getBeanSearcherGroupExpr(params);
    }

    /**
     * 写入getBeanSearcherGroupExpr
     */
    @Override
    public void addSetBeanSearcherGroupExpr(Map<String, Object> params,String groupExpr) {
        RoleDatePermissionColumnUtil.addSetBeanSearcherGroupExpr(params, groupExpr);
    }


    /**
     *
     * bean 增加行列级权限及租户校验
     *
     */
    @Override
    public MapBuilder tenantAuthSearcherHandleEngine(Class<?> classBean, Map<String,Object> paraMap,String ...pathObj) {
        //分组使用的内容
        StringBuilder groupAuthExpr = new StringBuilder();
        //源框架的方法
        MapBuilder mapBuilder = MapUtils.builder(paraMap);
        // 租户分组
        StringBuilder groupTenantExpr = new StringBuilder(RoleDatePermissionColumnUtil.tenantAuthBuilder(tenantClientProvider,mapBuilder,paraMap));
        //行列集合
        SysDprRoleApiRowColumnRuleDTO roelDprDto=this.getUserRoleDpr();
        // A missing permission DTO counts as no rules, so only the tenant expression is used.
        List<SysDprRoleApiDataRuleListQueryDTO> ruleList = roelDprDto==null ? Collections.emptyList() : roelDprDto.getSysDprRoleApiDataRuleListQueryDTO();
        // Fetched once and reused for the field-name check and for column restrictions.
        Field[] fields = ReflectUtil.getFields(classBean);

        if (CollUtil.isNotEmpty(ruleList)) {
            Set<String> fieldNames = Arrays.stream(fields).map(Field::getName).collect(Collectors.toSet());
            // A rule on a field the bean lacks fails the whole query instead of silently dropping
            // that condition.
            String illegalFieldName =  filterIllegalField(ruleList, fieldNames);
            // 校验非法字段
            if (illegalFieldName != null) {
                throw new BusinessException("异常：对应的规则字段在bean中不存在-"+illegalFieldName);
            }
            String ruleGroupExpr = ruleAuthBuilder(classBean,mapBuilder,ruleList);
            if(CharSequenceUtil.isNotBlank(ruleGroupExpr)){
                // Example: tenant part T and rule part ((g0&g1)|(g2)) become T&((g0&g1)|(g2));
                // this builder is also groupTenantExpr itself.
                groupAuthExpr = groupTenantExpr.append("&").append(ruleGroupExpr);
            }
        } else {
            // With no rules the tenant expression is used alone.
            groupAuthExpr = groupTenantExpr;
        }

        // An empty expression, from an empty tenant part or from rules that yielded nothing, stops
        // the query with an exception rather than running it unrestricted.
        if (groupAuthExpr.length() > 0)  {
            mapBuilder.groupExpr(groupAuthExpr.toString());
        }else{
            throw new RuntimeException("数据权限分组表达式 groupAuthExpr is null  ");
        }

        // Column permissions are applied after the group expression, using the same bean fields.
        List<SysDpcRoleApiFieldsDTO> columnDto=roelDprDto==null ? Collections.emptyList() : roelDprDto.getSysDpcRoleApiFieldsDTOList();
        if(columnDto!=null && !columnDto.isEmpty()) {
            RoleDatePermissionColumnUtil.setColumnMapBuilder(fields,columnDto,mapBuilder);
        }
        return mapBuilder;
    }

    /**
     *
     * Bean Searcher 组装处理
     *
     */
    @Override
    public String ruleAuthBuilder(Class<?> classBean, MapBuilder mapBuilder, List<SysDprRoleApiDataRuleListQueryDTO> ruleList) {
        // Roles are ORed inside one pair of parentheses; with no role expressions the empty value
        // makes the result blank, which the caller treats as having no rule part.
        StringJoiner joiner = new StringJoiner("|", "(", ")").setEmptyValue("");
        // group by RoleCode
        Map<String, List<SysDprRoleApiDataRuleListQueryDTO>> rulesMap = ruleList.stream()
                .collect(Collectors.groupingBy(BaseDataSecurityRuleDTO::getRoleCode));
        // Shared across every role and every recursion level so each leaf rule gets a distinct
        // group name.
        AtomicInteger groupStrIndex = new AtomicInteger(0);
        String exp = null;
        for (Map.Entry<String, List<SysDprRoleApiDataRuleListQueryDTO>> entry : rulesMap.entrySet()) {
            // The relation (AND or OR) is derived per role from that role's own rule list.
            DprRuleRelationEnum relation = DataSecurityUtil.getRelation(entry.getValue());
            exp = appendAuthExp(classBean,relation, entry.getValue(), mapBuilder, groupStrIndex);
            if (exp != null) {
                joiner.add(exp);
            }
        }
        return joiner.toString();
    }


    /**
     * 前置过滤非法字段
     * @param ruleList 角色规则
     * @param fieldNames 字段名称
     * @return 存在非法字段返回，null正常，返回非法字段名
     */
    private String filterIllegalField(List<SysDprRoleApiDataRuleListQueryDTO> ruleList, Set<String> fieldNames) {
        // Also ends the recursion for a nested group that has no child rules.
        if (CollUtil.isEmpty(ruleList)) {
            return null;
        }
        String illegalField = null;
        for (SysDprRoleApiDataRuleListQueryDTO rule : ruleList) {
            // Nested groups are searched depth-first in list order, and the first missing field
            // found is returned.
            if (Boolean.TRUE.equals(rule.getRuleGroup())) {
                illegalField = filterIllegalField(rule.getGroupRules(), fieldNames);
                if (illegalField != null){
                    return illegalField;
                }
            } else {
                if (!fieldNames.contains(rule.getDprRuleField())) {
                    return rule.getDprRuleField();
                }
            }
        }
        return null;
    }

    /**
     * 按规则关系拼接分组表达式，无可用规则时返回null
     *
     * @param groupStrIndex 分组名下标
     * @param ruleList 行列级
     * @param mapBuilder 查询参数构建器
     * @return 分组表达式
     */
    private String appendAuthExp(Class<?> classBean,DprRuleRelationEnum relation, List<SysDprRoleApiDataRuleListQueryDTO>  ruleList,
                                         MapBuilder mapBuilder, AtomicInteger groupStrIndex) {

        if (CollUtil.isEmpty(ruleList)) {
            return null;
        }

        // An OR relation joins with "|"; any other relation joins with "&".
        StringJoiner joiner = new StringJoiner(relation == DprRuleRelationEnum.DPR_RULE_RELATION_OR ? "|" : "&", "(", ")");
        String exp = null;
        // Tracks whether anything was added; without it an empty joiner would yield "()" instead
        // of null.
        boolean sqlEmpty = true;



        for (SysDprRoleApiDataRuleListQueryDTO rule : ruleList) {
            if (Boolean.TRUE.equals(rule.getRuleGroup())) {
                // A nested group carries its own relation name, which must match a
                // DprRuleRelationEnum constant or valueOf throws.
                exp = appendAuthExp(classBean,DprRuleRelationEnum.valueOf(rule.getDprRuleRelation()), rule.getGroupRules(), mapBuilder, groupStrIndex);
                if (exp != null) {
                    joiner.add(exp);
                    sqlEmpty = false;
                }
            } else {
                // 拥有全部数据权限
                if (DprValueType.ALL_DATA.equals(rule.getDprRuleValue())) {
                    // 当“等于” “包含在”时为无上下限（1==1），其他关系为不包含任何数据范围（1!=1）,不拼接组件，等同于拥有全部数据权限。
                    if (DprRuleConditionEnum.Equal.name().equals(rule.getDprRuleCondition()) || DprRuleConditionEnum.InList.name().equals(rule.getDprRuleCondition())) {
                        // A constant-true fragment grants everything for this branch and uses no
                        // group name.
                        joiner.add("1=1");
                    } else {
                        // A constant-false fragment adds no data in AND branches and contributes
                        // nothing in OR branches.
                        joiner.add("1<>1");
                    }
                    sqlEmpty = false;
                    continue;
                }
                //beansearcher 不存在字段判断
                if(classBean!=null && ReflectUtil.getField(classBean,rule.getDprRuleField())==null){
                    //如果行级字段在方法不存在，则忽略处理字段片段，不影响其他字段解析
                    continue;
                }

                //GROUP_STR 为规则配置使用的分组名，每条规则占用一个
                String gStr=  RoleDatePermissionColumnUtil.GROUP_STR[groupStrIndex.getAndIncrement()];
                // The group is registered on the builder and the same name is put in the
                // expression, so the two stay matched; leaf rules beyond the length of GROUP_STR
                // make the array index throw.
                mapBuilder.group(gStr);
                joiner.add(gStr);
                sqlEmpty = false;
                //处理规则描述
                DataPermissionRuleServiceUtil.dprRuleValueTypeMapBuilder(mapBuilder,rule);
            }
        }
        // Null lets the caller skip this role or subgroup entirely instead of adding empty
        // parentheses.
        if (sqlEmpty) {
            return null;
        }
        return joiner.toString();
    }


    /**
     *
     * bean 只增加租户校验
     *
     */
    @Override
    public MapBuilder tenantSearcherHandleEngine(Class<?> classBean, Map<String,Object> paraMap,String ...pathObj) {
        MapBuilder mapBuilder = MapUtils.builder(paraMap);
        // The tenant condition is added to the builder, and its expression is returned for use in
        // the group expression.
        String groupExpr = RoleDatePermissionColumnUtil.tenantBuilder(tenantClientProvider, mapBuilder, paraMap);
        if (RoleDatePermissionColumnUtil.getBeanSearcherGroupExpr(paraMap) != null) {
            // 调用方有分组表达式时，租户条件在分组tenantIdGroup中，须加入表达式
            mapBuilder.groupExpr(groupExpr);
        }
        return mapBuilder;
    }

}
