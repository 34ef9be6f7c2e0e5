/*
 * Turns a role's data-permission rules into Bean Searcher query settings for the current request.
 * Field rules become the selected and excluded columns, and the tenant check becomes a named field
 * group whose expression is returned to the caller. A separate helper combines group expressions
 * stored in the params map. Row rules are narrowed to those that match the request's path, HTTP
 * method and `menuCode` header. `jointGroupExpr` builds one bracketed expression across calls, so
 * it must be called once per rule with `i` running from 0 to `size-1` on the same builder.
 */
package com.dradanex.cloudt.core.dpr.service.util;

import cn.hutool.core.collection.ListUtil;
import cn.zhxu.bs.FieldOps;
import cn.zhxu.bs.util.FieldFns;
import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.boot.datasecurity.dpr.content.DprRuleRelationEnum;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.cloudt.authorization.core.SecurityContextUtil;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.core.tenant.support.TenantClientProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 列权限
 */
public class RoleDatePermissionColumnUtil {
    private static final Logger log = LoggerFactory.getLogger(RoleDatePermissionColumnUtil.class);
    public static final String[] GROUP_STR = {"DPRaa", "DPRbb", "DPRcc", "DPRdd", "DPRee", "DPRff", "DPRgg",
            "DPRhh", "DPRii", "DPRjj", "DPRkk", "DPRll", "DPRmm", "DPRnn", "DPRoo", "DPRpp", "DPRqq", "DPRrr",
            "DPRss", "DPRtt", "DPRuu", "DPRvv", "DPRww", "DPRxx", "DPRyy", "DPRzz"};
    /**
     * Same key as MapBuilder's group expression, so the expression read from or written to
     * `params` is the one Bean Searcher combines groups with.
     */
    public static final String SB_MAP_GROUP_EXPR = MapBuilder.GROUP_EXPR;
    /**
     * Name of the tenant field group; it is also used as the group's token in the expression
     * `tenantBuilder` returns, so both uses must match.
     */
    public static final String TENANT_ID_GROUP = "tenantIdGroup";

    //==========     列权限     ===========================================================

    /**
     * 设置列权限
     *
     * @param columnDto 检查的API接口列规则
     */
    public static void setColumnMapBuilder(List<SysDpcRoleApiFieldsDTO> columnDto, MapBuilder mapBuilder) {

        // Visible fields go to an include list and hidden fields to an exclude list, each
        // comma-joined. For example, a (visible), b (hidden) and c (visible) give onlySelect "a,c"
        // and selectExclude "b".
        StringBuilder columnOnlStr = new StringBuilder();
        StringBuilder columnExcludeStr = new StringBuilder();
        for (SysDpcRoleApiFieldsDTO dto : columnDto) {
            if (dto.getFieldApiVisible()) {
                if (columnOnlStr.length() == 0) {
                    columnOnlStr.append(dto.getFieldName());
                } else {
                    columnOnlStr.append(",").append(dto.getFieldName());
                }
            } else {
                if (columnExcludeStr.length() == 0) {
                    columnExcludeStr.append(dto.getFieldName());
                } else {
                    columnExcludeStr.append(",").append(dto.getFieldName());
                }
            }
        }

        // A list may be empty, for example when no rules are given or every field has the same
        // visibility; the matching MapBuilder call is then skipped rather than passed an empty
        // string.
        if (!(columnOnlStr.length() == 0)) {
            mapBuilder.onlySelect(columnOnlStr.toString());
        }
        if (!(columnExcludeStr.length() == 0)) {
            mapBuilder.selectExclude(columnExcludeStr.toString());
        }
    }

    //==================租户隔离==============================================

    /**
     * 租户 查询条件 构建
     * @param mapBuilder
     * @return
     */
    public static String tenantBuilder(TenantClientProvider tenantClientProvider, MapBuilder mapBuilder, Map<String, Object> params) {
        GeneralUserDetails userInfo = SecurityContextUtil.currentUser();
        // With tenancy disabled the -1 default is kept, and the `tenantId = -1` condition below is
        // still added.
        Long tenantId = -1L;
        if (tenantClientProvider.enabledTenant()) {
            // With tenancy enabled there is no fallback tenant, so a missing user or tenant id
            // fails the query instead of leaving it unfiltered.
            if (userInfo == null || userInfo.getTenantId() == null) {
                throw new BusinessException("BS租户权限判断异常：userInfo 或 userInfo.getTenantId为空");
            }
            tenantId = userInfo.getTenantId();
        }

        // Opens the tenant group so the equality condition on the next line belongs to it and can
        // be referenced by name in the expression.
        mapBuilder.group(TENANT_ID_GROUP);
        mapBuilder.field((FieldFns.FieldFn<BaseModel, ?> & Serializable) BaseModel::getTenantId, tenantId).op(FieldOps.Equal);
        String bsGroupExpr = getBeanSearcherGroupExpr(params);
        StringBuffer groupExpr = new StringBuffer();
        // Brackets the existing expression so its own `|` operators cannot escape the tenant AND.
        // For example, "a|b" becomes "(a|b)&tenantIdGroup". The result is only returned, not
        // written into `params`.
        if (bsGroupExpr != null && bsGroupExpr.length() > 0) {
            groupExpr.append("(").append(bsGroupExpr).append(")").append("&").append(TENANT_ID_GROUP);
        } else {
            groupExpr.append(TENANT_ID_GROUP);
        }
        return groupExpr.toString();
    }

    /**
     * 获取 bs动态查询的 合并表达式
     *
     * @return
     */
    public static String getBeanSearcherGroupExpr(Map<String, Object> params) {
        // Returns null both when the key is missing and when it maps to null; a present value is
        // converted with toString.
        return params.get(SB_MAP_GROUP_EXPR) != null ? params.get(SB_MAP_GROUP_EXPR).toString() : null;
    }


    /**
     * 合并查询
     *
     * @param groupExpr
     */
    public static void addSetBeanSearcherGroupExpr(Map<String, Object> params, String groupExpr) {
        Object drpGroupExpr = params.get(SB_MAP_GROUP_EXPR);
        // The new text is appended directly with no operator between, so `groupExpr` must carry
        // its own leading `&` or `|` when an expression already exists.
        params.put(SB_MAP_GROUP_EXPR, drpGroupExpr == null ? groupExpr : drpGroupExpr + groupExpr);
    }

    /**
     * 行权限组合
     *
     * @param i
     * @param size
     * @param rule
     * @param gStr
     * @param groupExpr
     */
    public static void jointGroupExpr(int i, int size, SysDprRoleApiDataRuleListQueryDTO rule, String gStr, StringBuilder groupExpr) {
        // An empty rule list adds nothing, so no unbalanced "(" is left in the builder.
        if (size == 0) {
            return;
        }
        // The first rule only opens the bracket; its relation is never read, because the relation
        // of each later rule is the operator that joins it to the text before it.
        if (i == 0) {
            groupExpr.append("(").append(gStr);
            //只有一个条件，需要封闭一对（）
            if (size == 1) {
                groupExpr.append(")");
            }
        } else if (i == size - 1) {
            // The last rule closes the bracket. For example, with size 3, rules g0, g1 (AND) and
            // g2 (OR) give "(g0&g1|g2)".
            if (rule.getDprRuleRelation().equals(DprRuleRelationEnum.DPR_RULE_RELATION_OR.name())) {
                groupExpr.append("|").append(gStr).append(")");
            } else if (rule.getDprRuleRelation().equals(DprRuleRelationEnum.DPR_RULE_RELATION_AND.name())) {
                groupExpr.append("&").append(gStr).append(")");
            } else {
                DataPermissionRuleServiceUtil.throwRuntimeException("非法的DprRuleRelation 规则关系，请尽快联系管理员。：", rule);
            }

        } else {
            if (rule.getDprRuleRelation().equals(DprRuleRelationEnum.DPR_RULE_RELATION_OR.name())) {
                groupExpr.append("|").append(gStr);
            } else if (rule.getDprRuleRelation().equals(DprRuleRelationEnum.DPR_RULE_RELATION_AND.name())) {
                groupExpr.append("&").append(gStr);
            } else {
                DataPermissionRuleServiceUtil.throwRuntimeException("非法的DprRuleRelation 规则关系，请尽快联系管理员。：", rule);
            }
        }
    }

    /**
     * @param pathObj                       PATH参数
     * @param sysDprRoleApiRowColumnRuleDTO 行规则
     * @return 菜单隔离后的 行规则
     */
    public static List<SysDprRoleApiDataRuleListQueryDTO> apiPathRoleApiRowsRuleGroupDtoHandle(String[] pathObj, SysDprRoleApiRowColumnRuleDTO sysDprRoleApiRowColumnRuleDTO) {
        // Without a current servlet request the method logs and returns an empty list; with a
        // request, the `menuCode` header is required.
        HttpServletRequest request = HttpServletUtil.currentRequest();
        if (request != null) {
            // 当前系统请求的 目录路径
            String menuCode = request.getHeader("menuCode");
            if (menuCode == null) {
                throw new RuntimeException("数据权限需要菜单编码 ，getHeader  menuCode=NULL");
            }
            String requestUrl = request.getRequestURL().toString();
            List<SysDprRoleApiDataRuleListQueryDTO> roelDprDto = sysDprRoleApiRowColumnRuleDTO.getSysDprRoleApiDataRuleListQueryDTO();
            // No row rules configured for the role and API gives an empty result, logged at debug
            // level.
            if (roelDprDto == null || roelDprDto.isEmpty()) {
                log.debug("数据权限接口，行规则空。{}", requestUrl);
                return ListUtil.empty();
            }
            String servletPath = request.getServletPath();
            String getMethod = request.getMethod();
            // Two filters run in turn: the rule must match the request method, servlet path and
            // path parameters, and its menu code must equal the header value.
            List<SysDprRoleApiDataRuleListQueryDTO> startDto = roelDprDto.stream().filter(
                    dto -> DataPermissionRuleServiceUtil.filterRowAuthApiUrl(dto, getMethod, servletPath, pathObj)).collect(Collectors.toList());
            // 过滤 当前目录控件的 规则
            startDto = startDto.stream().filter(dto -> dto.getMenusCode().equals(menuCode)).collect(Collectors.toList());
            // An empty match is still returned; the log message states that the query then runs
            // without row restriction.
            if (startDto.isEmpty()) {
                log.debug("数据权限接口，当前API没有配置数据权限规则，请开发人员核对，本次将全量查询。{},{}", requestUrl, roelDprDto);
            }
            return startDto;
        } else {
            log.error("数据权限接口，无法获取HttpServletRequest，请确认是否HTTP请求入口。");
            return ListUtil.empty();
        }
    }
}
