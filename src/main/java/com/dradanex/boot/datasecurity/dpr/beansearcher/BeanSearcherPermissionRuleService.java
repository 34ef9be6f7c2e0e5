package com.dradanex.boot.datasecurity.dpr.beansearcher;

import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.cloudt.system.dto.SysDprRoleApiDataRuleListQueryDTO;
import com.dradanex.cloudt.system.dto.SysDprRoleApiRowColumnRuleDTO;

import java.util.List;
import java.util.Map;

/**
 *
 * 行级列级组装的service
 *
 */
public interface BeanSearcherPermissionRuleService {

    /**
     *
     * 获取用户 所持有的行级列级别的数据
     *
     */
    SysDprRoleApiRowColumnRuleDTO getUserRoleDpr();

    /**
     *
     * bean 增加行列级权限及租户校验
     *
     */
    MapBuilder tenantAuthSearcherHandleEngine(Class<?> classBean, Map<String,Object> paraMap,String ...pathObj);



    /**
     *
     * bean 只增加租户校验
     *
     */
    MapBuilder tenantSearcherHandleEngine(Class<?> classBean, Map<String,Object> paraMap,String ...pathObj);


    /**
     * 获取行列级权限
     */
    Object getBeanSearcherGroupExpr(Map<String, Object> params);

    /**
     * 写入getBeanSearcherGroupExpr
     */
    void addSetBeanSearcherGroupExpr(Map<String, Object> params, String groupExpr);

    /**
     *
     * Bean Searcher 组装处理
     *
     */
    String ruleAuthBuilder(Class<?> classBean, MapBuilder mapBuilder, List<SysDprRoleApiDataRuleListQueryDTO> ruleDprList);
}
