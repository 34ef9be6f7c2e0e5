package com.dradanex.boot.datasecurity.dpr.beansearcher;

import cn.zhxu.bs.MapSearcher;
import cn.zhxu.bs.SearchResult;
import cn.zhxu.bs.util.FieldFns;
import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.boot.provider.TenantClientProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The type Cloud tenant map bean searcher.
 */
class CloudTenantMapBeanSearcher implements MapSearcher {

    private final MapSearcher beanSearcher;

    private final TenantClientProvider tenantClientProvider;

    private final BeanSearcherPermissionRuleService dataPermissionRuleService;

    /**
     * Instantiates a new Cloud tenant map bean searcher.
     *
     * @param beanSearcher              the bean searcher
     * @param tenantClientProvider      the tenant client provider
     * @param dataPermissionRuleService the data permission rule service
     */
    public CloudTenantMapBeanSearcher(MapSearcher beanSearcher, TenantClientProvider tenantClientProvider, BeanSearcherPermissionRuleService dataPermissionRuleService) {
        this.beanSearcher = beanSearcher;
        this.tenantClientProvider = tenantClientProvider;
        this.dataPermissionRuleService = dataPermissionRuleService;
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass) {
        return search(beanClass, new HashMap<>());
    }

    @Override
    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass, Map<String, Object> setter) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, setter);
        return beanSearcher.search(beanClass, userMap.build());
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass, String summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass, Map<String, Object> setter, String summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass, FieldFns.FieldFn<T, ?> summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass, Map<String, Object> setter, FieldFns.FieldFn<T, ?> summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass, String[] summaryFields) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    @Override
    public <T> SearchResult<Map<String, Object>> search(Class<T> beanClass, Map<String, Object> setter, String[] summaryFields) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, setter);
        return beanSearcher.search(beanClass, userMap.build(), summaryFields);

    }

    public <T> Map<String, Object> searchFirst(Class<T> beanClass) {
        return  searchFirst(beanClass, new HashMap<>());
    }

    @Override
    public <T> Map<String, Object> searchFirst(Class<T> beanClass, Map<String, Object> setter) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, setter);
        return beanSearcher.searchFirst(beanClass, userMap.build());
    }

    public <T> List<Map<String, Object>> searchList(Class<T> beanClass) {
        return searchList(beanClass, new HashMap<>());
    }

    @Override
    public <T> List<Map<String, Object>> searchList(Class<T> beanClass, Map<String, Object> setter) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, setter);
        return beanSearcher.searchList(beanClass, userMap.build());
    }

    public <T> List<Map<String, Object>> searchAll(Class<T> beanClass) {
        return searchAll(beanClass, new HashMap<>());
    }

    @Override
    public <T> List<Map<String, Object>> searchAll(Class<T> beanClass, Map<String, Object> setter) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, setter);
        return beanSearcher.searchAll(beanClass, userMap.build());
    }

    public <T> Number searchCount(Class<T> beanClass) {
        return searchCount(beanClass, new HashMap<>());
    }

    @Override
    public <T> Number searchCount(Class<T> beanClass, Map<String, Object> setter) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, setter);
        return beanSearcher.searchCount(beanClass, userMap.build());
    }

    @Deprecated
    public <T> Number searchSum(Class<T> beanClass, String sumField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    @Override
    public <T> Number searchSum(Class<T> beanClass, Map<String, Object> setter, String sumField) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, setter);
        return beanSearcher.searchSum(beanClass, userMap.build(), sumField);
    }

    @Deprecated
    public <T> Number searchSum(Class<T> beanClass, FieldFns.FieldFn<T, ?> sumField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    @Deprecated
    public <T> Number searchSum(Class<T> beanClass, Map<String, Object> setter, FieldFns.FieldFn<T, ?> sumField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    @Deprecated
    public <T> Number[] searchSum(Class<T> beanClass, String[] sumFields) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    @Override
    public <T> Number[] searchSum(Class<T> beanClass, Map<String, Object> setter, String[] sumFields) {
        MapBuilder userMap = dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, setter);
        return beanSearcher.searchSum(beanClass, userMap.build(), sumFields);
    }
}
