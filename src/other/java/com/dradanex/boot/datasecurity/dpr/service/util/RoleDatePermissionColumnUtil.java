package com.dradanex.boot.datasecurity.dpr.service.util;

import cn.zhxu.bs.FieldOps;
import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleRelationEnum;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleDatePermissionColumnUtil {
    private static final Logger log = LoggerFactory.getLogger(RoleDatePermissionColumnUtil.class);


    //BeanSearcher 规则组名称
    public static final String[] GROUP_STR = {"DPRaa","DPRbb","DPRcc","DPRdd","DPRee","DPRff","DPRgg","DPRhh","DPRii","DPRjj","DPRkk","DPRll","DPRmm","DPRnn","DPRoo","DPRpp","DPRqq","DPRrr","DPRss","DPRtt","DPRuu","DPRvv","DPRww","DPRxx","DPRyy","DPRzz"};

    //放进beanSearch的Map中的组表达式键
    public static final String SB_MAP_GROUP_EXPR = MapBuilder.GROUP_EXPR  ;
    public static final String TENANT_ID_GROUP = "tenantIdGroup";

    /**
     * 在Mapper方法中被使用，对于BeanSearch的mapBuilder设置列和排除列
     * 获取列字段规则,过滤掉当前登录角色类字段权限配置的   不可见字段 数组,设置可以访问的字段数组
     *
     * @param fields    实体类的字段数组
     * @param columnDto 当前登录用户角色组权限配置的api字段规则
     */
    public static void setColumnMapBuilder(Field[] fields, List<SysDpcRoleApiFieldsDTO> columnDto, MapBuilder mapBuilder) {
        StringBuilder columnOnlStr = new StringBuilder();
        StringBuilder columnExcludeStr = new StringBuilder();
        List<Field> uniqueFields = Arrays.stream(fields)
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(Field::getName, field -> field, (existing, replacement) -> existing),
                        map -> new ArrayList<>(map.values())
                ));

        for (Field field : uniqueFields) {
            Boolean isApiFiledRule = false;//是否对API字段拥有字段规则；没有设置规则却不可见，则是查看全部字段权限的情况 false 代表不是全部字段
            for (SysDpcRoleApiFieldsDTO dto : columnDto) {//循环判断字段
                if (field.getName().equals(dto.getFieldName())) {
                    if (dto.getFieldApiVisible()) {
                        if(columnOnlStr.length()==0){
                            columnOnlStr.append(dto.getFieldName());
                        }else{
                            columnOnlStr.append(",").append(dto.getFieldName());
                        }
                    } else {
                        if(columnExcludeStr.length()==0){
                            columnExcludeStr.append(dto.getFieldName());
                        }else{
                            columnExcludeStr.append(",").append(dto.getFieldName());
                        }
                    }
                    isApiFiledRule = true;
                    break;
                }
            }
            if (!isApiFiledRule) {
                if(columnOnlStr.length()==0){
                    columnOnlStr.append(field.getName());
                }else{
                    columnOnlStr.append(",").append(field.getName());
                }
            }
        }
        if(columnOnlStr.length()!=0) {
            mapBuilder.onlySelect(columnOnlStr.toString());
        }
        if(columnExcludeStr.length()!=0) {
            mapBuilder.selectExclude(columnExcludeStr.toString());
        }
    }

    /**
     * 对生成的规则添加租户过滤。在生成mapBuilder实例时使用
     * @param tenantClientProvider  租户信息
     * @param params                Map集合请求参数
     * @return 返回当前传入的groupExpr 与 租户规则字段 的组合表达式
     */
    public static String tenantAuthBuilder(TenantClientProvider tenantClientProvider,MapBuilder mapBuilder,Map<String, Object> params){
        GeneralUserDetails userInfo = SecurityContextUtil.currentUser();
        Long tenantId = -1L;
        if(tenantClientProvider.enabledTenant()){
            if(userInfo != null && userInfo.getTenantId() != null){
                tenantId = userInfo.getTenantId();
            }else{
                SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
                if( tenant != null){
                    tenantId = tenant.getId();
                }
            }
        }
        mapBuilder.group(TENANT_ID_GROUP);
        mapBuilder.field(BaseModel::getTenantId, tenantId).op(FieldOps.Equal);
        String bsGroupExpr = getBeanSearcherGroupExpr(params);
        StringBuffer groupExpr = new StringBuffer();
        if(bsGroupExpr != null && bsGroupExpr.length() > 0){
            groupExpr.append("(").append(bsGroupExpr).append(")").append("&").append(TENANT_ID_GROUP);
        }else{
            groupExpr.append(TENANT_ID_GROUP);
        }
        return groupExpr.toString();
    }

    /**
     * 对生成的规则添加租户过滤。在生成mapBuilder实例后使用
     * @param tenantClientProvider  租户信息
     * @param params                Map集合请求参数
     * @return 返回当前传入的groupExpr 与 租户规则字段 的组合表达式
     */
    public static String tenantBuilder(TenantClientProvider tenantClientProvider,MapBuilder mapBuilder,Map<String, Object> params){
        GeneralUserDetails userInfo = SecurityContextUtil.currentUser();
        Long tenantId = -1L;
        if(tenantClientProvider.enabledTenant()){
            if(userInfo != null && userInfo.getTenantId() != null){
                tenantId = userInfo.getTenantId();
            }else{
                SysTenantDTO tenant = tenantClientProvider.getSessionTenant();
                if( tenant != null){
                    tenantId = tenant.getId();
                }
            }
        }
        String bsGroupExpr = getBeanSearcherGroupExpr(params);
        StringBuffer groupExpr = new StringBuffer();
        if(bsGroupExpr != null && bsGroupExpr.length() > 0){
            mapBuilder.group(TENANT_ID_GROUP);
            mapBuilder.field(BaseModel::getTenantId, tenantId).op(FieldOps.Equal);
            groupExpr.append("(").append(bsGroupExpr).append(")").append("&").append(TENANT_ID_GROUP);
        }else{
            mapBuilder.field(BaseModel::getTenantId, tenantId).op(FieldOps.Equal);
            groupExpr.append(TENANT_ID_GROUP);
        }
        return groupExpr.toString();
    }
    /**
     * 获取BeanSearcher组表达式  放进beanSearch的Map中
     * @param params 当前参数Map集合
     * @return 组表达式，不存在时为null
     */
    public static String getBeanSearcherGroupExpr(Map<String, Object> params) {
        return params.get(SB_MAP_GROUP_EXPR) != null?  params.get(SB_MAP_GROUP_EXPR).toString(): null;
    }

    /**
     * 追加组表达式
     *
     * @param groupExpr
     */
    public static void addSetBeanSearcherGroupExpr(Map<String, Object> params, String groupExpr) {
        Object drpGroupExpr = params.get(SB_MAP_GROUP_EXPR);
        params.put(SB_MAP_GROUP_EXPR, drpGroupExpr == null ? groupExpr : drpGroupExpr + groupExpr);
    }

    /**  拼接组表达式内容，根据多个字段在rule中的顺序，如果多个字段有相同字段的的Or或And，则将其组合在一个组中
     * @param i  不同字段规则位置
     * @param size  所有字段规则数量
     * @param rule1 控制规则组同级关系
     * @param gStr
     */
    public static void jointGroupExpr(int i,int size,SysDprRoleApiDataRuleListQueryDTO rule1,String gStr,StringBuilder groupExpr) {

        if(size == 0){//List为空直接返回，，不会进到此处
            return;
        }
        if (i == 0) {
            groupExpr.append("(").append(gStr);
            if(size == 1){//只有一个规则时
                groupExpr.append(")");
            }
        } else if (i == size - 1) {
            if(rule1.getDprRuleRelation().equals(DprRuleRelationEnum.DPR_RULE_RELATION_OR.name())){
                groupExpr.append("|").append(gStr).append(")");
            }else if(rule1.getDprRuleRelation().equals(DprRuleRelationEnum.DPR_RULE_RELATION_AND.name())){
                groupExpr.append("&").append(gStr).append(")");
            }else{
                DataPermissionRuleServiceUtil.throwRuntimeException("非法的DprRuleRelation 规则关系，请尽快联系管理员。：",rule1);
            }
        } else {
            if(rule1.getDprRuleRelation().equals(DprRuleRelationEnum.DPR_RULE_RELATION_OR.name())){
                groupExpr.append("|").append(gStr);
            }else if(rule1.getDprRuleRelation().equals(DprRuleRelationEnum.DPR_RULE_RELATION_AND.name())){
                groupExpr.append("&").append(gStr);
            }else{
                DataPermissionRuleServiceUtil.throwRuntimeException("非法的DprRuleRelation 规则关系，请尽快联系管理员。：",rule1);
            }
        }
    }

}
