/*
 * Builds Bean Searcher query parameters for role data permissions. setColumnMapBuilder turns
 * per-field visibility rules into an only-select list and an exclude list on a MapBuilder. The two
 * tenant builders add a tenant-id equality condition and return a group expression that ANDs it
 * with any expression already in the params. The tenant id comes from the current user, then from
 * the session tenant, and stays -1 when tenancy is off or neither yields one. The last two helpers
 * read, and append to, the group expression stored in the params map.
 */
package com.dradanex.boot.datasecurity.dpr.service.util;

import cn.zhxu.bs.FieldOps;
import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * 角色字段数据权限字段规则构造器具体实现
 **/
public class RoleDatePermissionColumnUtil {

    private static final Logger logger = CloudtBootLoggerFactory.SECURITY_DATA.getLogger(RoleDatePermissionColumnUtil.class);

    /**
     * Twenty-six group names, each "DPR" followed by a doubled lowercase letter, from aa through
     * zz.
     */
    public static final String[] GROUP_STR = {"DPRaa", "DPRbb", "DPRcc", "DPRdd", "DPRee", "DPRff", "DPRgg",
            "DPRhh", "DPRii", "DPRjj", "DPRkk", "DPRll", "DPRmm", "DPRnn", "DPRoo", "DPRpp",
            "DPRqq", "DPRrr", "DPRss", "DPRtt", "DPRuu", "DPRvv", "DPRww", "DPRxx", "DPRyy", "DPRzz"};

    /**
     * Key under which MapBuilder keeps the group expression in the params map;
     * getBeanSearcherGroupExpr and addSetBeanSearcherGroupExpr both use it.
     */
    public static final String SB_MAP_GROUP_EXPR = MapBuilder.GROUP_EXPR;

    /**
     * Name of the group that holds the tenant condition; the returned expressions refer to it by
     * this name.
     */
    public static final String TENANT_ID_GROUP = "tenantIdGroup";

    /**
     * 设置查询实体字段白名单与过滤字段
     *
     * @param fields
     * @param columnDto
     * @param mapBuilder
     */
    public static void setColumnMapBuilder(
            Field[] fields,
            List<SysDpcRoleApiFieldsDTO> columnDto,
            MapBuilder mapBuilder) {
        StringBuilder columnOnlStr = new StringBuilder();
        StringBuilder columnExcludeStr = new StringBuilder();
        // Keeps the first field seen for each name, so a duplicated name such as a shadowed "id"
        // is handled once; because toMap builds a HashMap, the list order is not the array order.
        List<Field> uniqueFields = Arrays.stream(fields)
                .collect(Collectors.collectingAndThen(Collectors.toMap(
                        Field::getName, item -> item, (existing, replacement) -> existing),
                        map -> new ArrayList<>(map.values())));
        Boolean isApiFiledRule;
        for (Field field : uniqueFields) {
            // Reset for each field, so only a rule whose name matches this field can mark it as
            // ruled.
            isApiFiledRule = false;
            // Rules naming no field of the entity are never reached, because the outer loop walks
            // fields, not rules.
            for (SysDpcRoleApiFieldsDTO dto : columnDto) {
                if (field.getName().equals(dto.getFieldName())) {
                    isApiFiledRule = true;
                    // Only an explicit FALSE hides a field; a null visibility counts as visible.
                    if (!Boolean.FALSE.equals(dto.getFieldApiVisible())) {
                        // Comma-joins names, e.g. visible id and name with hidden price give
                        // onlySelect "id,name" and selectExclude "price" (joined in map order).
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
                    // The first matching rule decides; later rules with the same field name are
                    // ignored.
                    break;
                }
            }
            //如果没有设置列规则，则默认不过滤
            if (!isApiFiledRule) {
                if (columnOnlStr.length() == 0) {
                    columnOnlStr.append(field.getName());
                } else {
                    columnOnlStr.append(",").append(field.getName());
                }
            }
        }
        // With no fields at all both builders stay empty and mapBuilder is left untouched.
        if (columnOnlStr.length() != 0) {
            mapBuilder.onlySelect(columnOnlStr.toString());
        }
        if (columnExcludeStr.length() != 0) {
            mapBuilder.selectExclude(columnExcludeStr.toString());
        }
    }

    /**
     * 租户规则构造
     * @param tenantClientProvider
     * @param mapBuilder
     * @param params
     * @return
     */
    public static String tenantAuthBuilder(TenantClientProvider tenantClientProvider,
                                    MapBuilder mapBuilder, Map<String, Object> params) {
        GeneralUserDetails userInfo = SecurityContextUtil.currentUser();
        // -1 stays in place when tenancy is disabled or no tenant can be found, so the condition
        // still gets added.
        Long tenantId = -1L;
        if (tenantClientProvider.enabledTenant()) {
            if (userInfo != null && userInfo.getTenantId()!=null) {
                tenantId = userInfo.getTenantId();
            }else {
                SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
                if (tenant != null) {
                    tenantId = tenant.getId();
                }
            }
        }
        // Always places the tenant condition in its own named group, whether or not another
        // expression exists.
        mapBuilder.group(TENANT_ID_GROUP).field(BaseModel::getTenantId, tenantId)
                .op(FieldOps.Equal);
        String bsGroupExpr = getBeanSearcherGroupExpr(params);
          StringBuffer groupExpr = new StringBuffer();
        // E.g. an existing "a|b" gives "(a|b)&tenantIdGroup"; the result is returned, not written
        // back to params.
        if (bsGroupExpr != null && bsGroupExpr.length()> 0){
            groupExpr.append("(").append(bsGroupExpr).append(")").append("&").append(TENANT_ID_GROUP);
        }else {
            groupExpr.append(TENANT_ID_GROUP);
        }
        return groupExpr.toString();
    }

    public static String tenantBuilder(TenantClientProvider tenantClientProvider,
                                       MapBuilder mapBuilder, Map<String, Object> params) {

        GeneralUserDetails userInfo = SecurityContextUtil.currentUser();
        Long tenantId = -1L;
        if (tenantClientProvider.enabledTenant()) {
            if (userInfo != null && userInfo.getTenantId() != null) {
                tenantId = userInfo.getTenantId();
            } else {
                SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
                if (tenant != null) {
                    tenantId = tenant.getId();
                }
            }
        }
        // Unlike tenantAuthBuilder, the tenant condition only goes into the named group when an
        // expression already exists.
        String bsGroupExpr = getBeanSearcherGroupExpr(params);
        StringBuffer groupExpr = new StringBuffer();
        if (bsGroupExpr != null && bsGroupExpr.length() > 0) {
            mapBuilder.group(TENANT_ID_GROUP).field(BaseModel::getTenantId, tenantId)
                    .op(FieldOps.Equal);
            groupExpr.append("(").append(bsGroupExpr).append(")").append("&").append(TENANT_ID_GROUP);
        } else {
            // With no existing expression the condition is added as a plain field, yet
            // "tenantIdGroup" is still returned.
            mapBuilder.field(BaseModel::getTenantId, tenantId)
                    .op(FieldOps.Equal);
            groupExpr.append(TENANT_ID_GROUP);
        }
        return groupExpr.toString();
    }

    public static  String getBeanSearcherGroupExpr(Map<String, Object> params) {
        // Null when the key is absent; otherwise the stored value's toString.
        return params.get(SB_MAP_GROUP_EXPR) != null ? params.get(SB_MAP_GROUP_EXPR).toString() : null;
    }

    public static  void addSetBeanSearcherGroupExpr(Map<String, Object> params, String groupExpr){
        Object drpGroupExpr = params.get(SB_MAP_GROUP_EXPR);
        // Appends with no separator, e.g. "a&b" plus "|c" gives "a&b|c", so the caller must supply
        // the leading operator.
        params.put(SB_MAP_GROUP_EXPR, drpGroupExpr == null ? groupExpr : drpGroupExpr + groupExpr);
    }

}
