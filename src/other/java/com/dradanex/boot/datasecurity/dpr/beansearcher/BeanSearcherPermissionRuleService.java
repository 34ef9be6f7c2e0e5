package com.dradanex.boot.datasecurity.dpr.beansearcher;

import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.List;
import java.util.Map;

/**
 * 类说明：BeanSearcher查询数据权限 接口
 */

public interface BeanSearcherPermissionRuleService {

    /**
     * 查询登陆人的角色信息及规则结构
     * @return
     */
    SysDprRoleApiRowColumnRuleDTO getUserRoleDpr();

    /**
     * 方法说明： 存入租户及组织-规则到beansearcher查询条件中
     * @param beanClass  BeanSearcher 实体
     * @param params url转换后的内容
     * @param path 接口路径
     * @return MapBuilder
     */
    MapBuilder tenantAuthSearcherHandleEngine(Class<?> beanClass, Map<String, Object> params, String... path);

    /**
     * 方法说明： 存入租户 相关属性到BeanSearcher到查询条件中
     *
     * @param beanClass  BeanSearcher 实体
     * @param params url转换后的内容
     * @param path 接口路径
     * @return MapBuilder
     */
    MapBuilder tenantSearcherHandleEngine(Class<?> beanClass, Map<String, Object> params, String... path);

    /**
     * 方法说明：获取组别
     * @param params
     * @return
     */
    Object getBeanSearcherGroupExpr(Map<String, Object> params);

    /**
     * 方法说明： 获取规则拼接的组别
     * @param mapBuilder
     * @param ruleList
     * @return StringBuilder
     */
    StringBuilder ruleAuthBuilder(MapBuilder mapBuilder, List<SysDprRoleApiDataRuleListQueryDTO> ruleList);

    /**
     * 方法说明：添加组表达式对象
     * @param params
     * @param groupExpr
     */
    void addSetBeanSearcherGroupExpr(Map<String, Object> params, String groupExpr);
}
