package com.dradanex.boot.datasecurity.dpr.beansearcher;

import cn.hutool.core.collection.CollUtil;
import cn.zhxu.bs.util.MapBuilder;
import cn.zhxu.bs.util.MapUtils;

import com.dradanex.boot.datasecurity.common.DataSecurityUtil;
import com.dradanex.boot.datasecurity.dpr.content.DprRuleValueTypeEnum;
import com.dradanex.boot.datasecurity.dpr.service.util.AnnotationUtil;
import com.dradanex.boot.datasecurity.dpr.service.util.DataPermissionRuleServiceUtil;
import com.dradanex.boot.datasecurity.dpr.service.util.RoleDatePermissionColumnUtil;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.cloudt.system.dto.BaseDataSecurityRuleDTO;
import com.dradanex.cloudt.system.dto.SysDpcRoleApiFieldsDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类说明：实现BeanSearcher查询数据权限的service
 */
public class BeanSearcherPermissionRuleServiceImpl implements BeanSearcherPermissionRuleService {

    private static final Logger log = LoggerFactory.getLogger(BeanSearcherPermissionRuleServiceImpl.class);

    private final TenantClientProvider tenantClientProvider;

    public BeanSearcherPermissionRuleServiceImpl(TenantClientProvider tenantClientProvider) {
        this.tenantClientProvider = tenantClientProvider;
    }

    /**
     * 方法说明： 查询登陆人的角色信息及规则结构
     *
     * @return
     */

    @Override
    public SysDprRoleApiRowColumnRuleDTO getUserRoleDpr() {
        // 现根据全局变量：查询用户的角色结构，接口（URL）==>行列数据结构
        return DataSecurityUtil.getDataPermission();
    }

    /**
     * 获取组别
     * @param params
     * @return
     */
    @Override
    public String getBeanSearcherGroupExpr( Map<String, Object> params) {
        return RoleDatePermissionColumnUtil.getBeanSearcherGroupExpr(params);
    }

    /**
     * 添加组表达式对象
     * @param params
     * @param groupExpr
     */
    @Override
    public void addSetBeanSearcherGroupExpr(Map<String, Object> params, String groupExpr)  {
        RoleDatePermissionColumnUtil.addSetBeanSearcherGroupExpr(params, groupExpr);
    }

    /**
     * 方法说明：存入租户及组织-规则到beansearcher查询条件中
     *
     * @param classBean
     * @param params    url转换后的内容
     * @return
     */
    @Override
    public MapBuilder tenantAuthSearcherHandleEngine(Class<?> classBean, Map<String, Object> params, String... pathObj) {

        StringBuilder groupAuthExpr = new StringBuilder();
        // 构造BeanSearcher MapBuilder对象，写法二
        MapBuilder mapBuilder = MapUtils.builder(params);

        // 添加组-表达式(a&b&c)
        // （1-1|2-1|3-1 | 1-2|2-2|3-2）  or 或者
        StringBuilder groupTenantExpr = new StringBuilder(RoleDatePermissionColumnUtil.tenantAuthBuilder(tenantClientProvider, mapBuilder, params));

        // 登陆信息： 根据全局变量：查询用户的角色结构，接口（URL）==>行列数据结构
        SysDprRoleApiRowColumnRuleDTO roelDprDto = this.getUserRoleDpr();
        // 规则信息
        List<SysDprRoleApiDataRuleListQueryDTO> startDto = roelDprDto == null ? Collections.emptyList() : roelDprDto.getSysDprRoleApiDataRuleListQueryDTO();

        // 获得实体类中的字段,进行数据权限校验
        Field[] field = AnnotationUtil.getAllFields(classBean);

        if (CollUtil.isNotEmpty(startDto)) {
            for (SysDprRoleApiDataRuleListQueryDTO sdto : startDto) {
                boolean ifField = false;
                for (Field field1 : field) {
                    if (field1.getName().equals(sdto.getDprRuleField())) {
                        ifField = true;
                        break;
                    }
                }
                if (!ifField) {
                    throw new BusinessException("异常：对应的规则字段在bean中不存在-" + sdto.getDprRuleField());
                }
            }

            // 处理组-规则--“字段&值&表达式”
            StringBuilder ruleGroupExpr = this.ruleAuthBuilder(mapBuilder, startDto);
            if (ruleGroupExpr.length() > 0) {
                // 添加组—规则
                groupAuthExpr = groupTenantExpr.append("&").append(ruleGroupExpr);
            }
        } else {
            groupAuthExpr = groupTenantExpr;
        }

        if (groupAuthExpr.length() > 0) {
            //添加组-表达式--租间由租户值参数控制
            mapBuilder.groupExpr(groupAuthExpr.toString());

            // 添加：columns
            List<SysDpcRoleApiFieldsDTO> columnDto = roelDprDto == null ? Collections.emptyList() : roelDprDto.getSysDpcRoleApiFieldsDTOList();
            if (columnDto != null && !columnDto.isEmpty()) {
                RoleDatePermissionColumnUtil.setColumnMapBuilder(field, columnDto, mapBuilder);
            }
            return mapBuilder;
        } else {
            throw new RuntimeException("数据权限分组表达式 groupAuthExpr is null  ");
        }

    }

    /**
     * 规则拼接
     *
     * @param mapBuilder
     * @param ruleList
     * @return
     */
    @Override
    public StringBuilder ruleAuthBuilder(MapBuilder mapBuilder, List<SysDprRoleApiDataRuleListQueryDTO> ruleList) {
        StringBuilder groupExpr = new StringBuilder();

        // 获取所有不同的角色 根据角色CODE 进行分组：
        Map<String, List<SysDprRoleApiDataRuleListQueryDTO>> groupBy = ruleList.stream().collect(Collectors.groupingBy(BaseDataSecurityRuleDTO::getRoleCode));

        //总共有多少个角色：例如：有 3 个角色：角色1中 4个字段,角色2：2个字段,角色3：3个字段
        //  （1-1 & 1-1|1-2 & 1-3）| （2-1 | 2-2） | （3-1 & （3-1|3-2））
        // 注意： 1-1、...：某一个字段对应的规则表达式（可以直接与|、&组合）

        int groupStrIndex = 0;// 用于组别获取
        int groupMapIndex = 0;// 用于添加|拼接
        // 每个角色单独分组：例如：（角色1中 4个字段）
        for (String key : groupBy.keySet()) {
            // 根据角色取所有字段
            List<SysDprRoleApiDataRuleListQueryDTO> v = groupBy.get(key);
            Collections.sort(v, Comparator.comparingDouble((t) -> {
                if (t.getOrder() != null) {
                    return t.getOrder().intValue() * 1.0;
                } else if (t.getRuleOrder() != null) {
                    return t.getRuleOrder();
                } else {
                    return 0D;
                }
            }));

            // 遍历每个角色中的所有字段：例如：（角色1 1-1，1-2，1-3，1-4）
            for (int i = 0; i < v.size(); i++) {
                SysDprRoleApiDataRuleListQueryDTO rule = v.get(i);

                // 相同分组，用以获取取多个值: 同一个分组下，某些条件多组
                String gStr = RoleDatePermissionColumnUtil.GROUP_STR[groupStrIndex++];// 为了便于自定义和业务值可以取一个组
                mapBuilder.group(gStr);

                // 规则之间的逻辑关系组合
                RoleDatePermissionColumnUtil.jointGroupExpr(i, v.size(), rule, gStr, groupExpr);
                // 规则值组装
                String valueType = rule.getDprRuleValueType();
                if (valueType.equals(DprRuleValueTypeEnum.DPR_RULE_VALUE_TYPE_CUSTOM.name())
                        || valueType.equals(DprRuleValueTypeEnum.DPR_RULE_VALUE_TYPE_SYS.name())
                        || valueType.equals(DprRuleValueTypeEnum.DPR_RULE_VALUE_TYPE_BUSINESS.name())) {

                    // 规则值组装
                    DataPermissionRuleServiceUtil.dprRuleValueTypeMapBuilder(mapBuilder, rule);
                } else {
                    DataPermissionRuleServiceUtil.throwRuntimeException("非法的value-type类型，请尽快联系管理员。：", rule);
                }
            }
            groupMapIndex++;// 用于添加|拼接
            // 每一个角色后面，添加一个or表达式： 最后一个角色不用添加
            if (groupMapIndex < groupBy.size()) groupExpr.append("|");
        }
        // 总括号+
        groupExpr.insert(0, "(");
        groupExpr.append(")");
        //StringBuilder groupExpr: (（1-1 & 1-1|1-2 & 1-3） | （2-1 | 2-2） | （3-1 & （3-1|3-2）)

        return groupExpr;
    }

    /**
     * 方法说明： 存入租户 相关属性到BeanSearcher到查询条件中
     *
     * @param beanClass
     * @param paraMap   url转换后的内容
     * @return
     */

    @Override
    public MapBuilder tenantSearcherHandleEngine(Class<?> beanClass, Map<String, Object> paraMap, String... pathObj) {
        // 构造BeanSearcher MapBuilder对象，写法二
        MapBuilder mapBuilder = MapUtils.builder(paraMap);

        new StringBuilder(RoleDatePermissionColumnUtil.tenantBuilder(tenantClientProvider, mapBuilder, paraMap));
        return mapBuilder;
    }

}
