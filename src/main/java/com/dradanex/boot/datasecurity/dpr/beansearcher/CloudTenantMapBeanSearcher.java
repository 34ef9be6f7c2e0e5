/*
 * Wraps another MapSearcher so that queries run with a parameter map produced by the
 * data-permission rule service instead of the caller's own map. Each forwarded method passes the
 * bean class and the caller's map to tenantSearcherHandleEngine, builds the returned MapBuilder
 * and calls the same method on the wrapped searcher with that built map. Overloads without a map
 * call their map form with a new empty HashMap, so they follow the same path. Of the summary and
 * sum variants, only three are forwarded: search with a map and a String[] of summary fields, and
 * searchSum with a map and either one String field or a String[]. Every other one throws a
 * RuntimeException.
 */
package com.dradanex.boot.datasecurity.dpr.beansearcher;

import cn.zhxu.bs.MapSearcher;
import cn.zhxu.bs.SearchResult;
import cn.zhxu.bs.util.FieldFns;
import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.provider.TenantClientProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 多租户chain查询的bean
 */
class CloudTenantMapBeanSearcher implements MapSearcher {
    
    private static final Logger logger = CloudtBootLoggerFactory.REPO_BS.getLogger(
            CloudTenantMapBeanSearcher.class);

    /**
     * The searcher that actually runs the queries; in the forwarded methods it only ever receives
     * maps that went through the rule service.
     */
    private final MapSearcher beanSearcher;

    private final TenantClientProvider tenantClientProvider;

    /**
     * Source of the parameter map that replaces the caller's; it is consulted once per forwarded
     * query, before the wrapped searcher runs.
     */
    private final BeanSearcherPermissionRuleService dataPermissionRuleService;

    public CloudTenantMapBeanSearcher(MapSearcher beanSearcher,
                                      TenantClientProvider tenantClientProvider,
                                      BeanSearcherPermissionRuleService dataPermissionRuleService) {

        this.beanSearcher = beanSearcher;
        this.tenantClientProvider = tenantClientProvider;
        this.dataPermissionRuleService = dataPermissionRuleService;
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass) {
        // A new HashMap is created on each call, so the rule service never receives a map shared
        // between calls.
        return this.search(beanClass, new HashMap<String, Object>());
    }

    @Override
    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass,
                                                        Map<String, Object> paraMap) {
        // Only the map built from the returned MapBuilder reaches the wrapped searcher, so an
        // entry in paraMap that the builder does not carry is not applied to the query.
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);

        return beanSearcher.search(beanClass, userMap.build());
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass,
                                                        String summaryField) {
        // Throws before any query runs. A caller that needs summaries must use the overload that
        // takes a parameter map and a String[] of fields, because that one is forwarded.
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass,
                                                        Map<String, Object> paraMap, String summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass,
                                                        FieldFns.FieldFn<T, ?> summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass,
                                                        Map<String, Object> paraMap,
                                                        FieldFns.FieldFn<T, ?> summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }


    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass,
                                                        String[] summaryFields) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    @Override
    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass,
                                                        Map<String, Object> paraMap, String[] summaryFields) {
        // Uses the same rule-service step as the plain search; the summary field names are passed
        // on unchanged.
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);

        return beanSearcher.search(beanClass, userMap.build(), summaryFields);
    }

    public <T> Map<String, Object> searchFirst(Class<T> beanClass) {
        return this.searchFirst(beanClass, new HashMap<String, Object>());
    }

    @Override
    public <T> Map<String, Object> searchFirst(Class<T> beanClass,
                                               Map<String, Object> paraMap) {

        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return beanSearcher.searchFirst(beanClass, userMap.build());
    }

    public <T> List<Map<String, Object>> searchList(Class<T> beanClass) {
        return this.searchList(beanClass, new HashMap<String, Object>());
    }

    @Override
    public <T> List<Map<String, Object>> searchList(Class<T> beanClass,
                                                    Map<String, Object> paraMap) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return beanSearcher.searchList(beanClass, userMap.build());
    }

    public <T> List<Map<String, Object>> searchAll(Class<T> beanClass) {
        return this.searchAll(beanClass, new HashMap<String, Object>());
    }

    @Override
    public <T> List<Map<String, Object>> searchAll(Class<T> beanClass,
                                                   Map<String, Object> paraMap) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return beanSearcher.searchAll(beanClass, userMap.build());
    }
     
     public <T> Number searchCount(Class<T> beanClass) {
        // Counts go through the map overload, so they run under the same rule-service parameters
        // as searchList and searchAll.
        return this.searchCount(beanClass, new HashMap<String, Object>());
     }
    
    @Override
     public <T> Number searchCount(Class<T> beanClass, Map<String, Object> paraMap) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return beanSearcher.searchCount(beanClass, userMap.build());
     }
    
     @Deprecated
     public <T> Number searchSum(Class<T> beanClass, String field) {
         // For example, searchSum(Foo.class, "amount") throws here, while searchSum(Foo.class, new
         // HashMap<>(), "amount") is forwarded with the rule-service map.
         throw new RuntimeException("数据权限，暂不支持统计检索");
     }

    @Override
     public <T> Number searchSum(Class<T> beanClass, Map<String, Object> paraMap, String field) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
       return beanSearcher.searchSum(beanClass, userMap.build(), field);
     }
    
     @Deprecated
     public <T> Number searchSum(Class<T> beanClass, FieldFns.FieldFn<T, ?> field) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
     }

     @Deprecated
     public <T> Number searchSum(Class<T> beanClass, Map<String, Object> paraMap, FieldFns.FieldFn<T, ?> field) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
     }
    
     @Deprecated
     public <T> Number[] searchSum(Class<T> beanClass, String[] fields) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
     }
    
    @Override
     public <T> Number[] searchSum(Class<T> beanClass, Map<String, Object> paraMap, String[] fields) {
        // The result array comes straight from the wrapped searcher; only the parameter map is
        // replaced.
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
         return beanSearcher.searchSum(beanClass, userMap.build(), fields);
     }

}
