/*
 * Wraps another BeanSearcher so each supported query first sends its bean class and parameter map
 * through RoleDataPermissionRuleService.tenantSearcherHandleEngine, the tenant-only engine,
 * instead of the tenant-and-permission one. The wrapped searcher then runs with the map built from
 * the returned MapBuilder. Overloads without a map call the map-taking version with an empty
 * HashMap. The single-field and field-function summary forms, the String[] summary form without a
 * map, and the sum forms that take a field function or have no map all throw RuntimeException.
 * Delegation happens only for the map-taking String[] summary form and the map-taking String and
 * String[] sum forms.
 */
package com.dradanex.cloudt.core.dpr.beansearcher;

import cn.zhxu.bs.BeanSearcher;
import cn.zhxu.bs.SearchResult;
import cn.zhxu.bs.util.FieldFns;
import cn.zhxu.bs.util.MapBuilder;

import com.dradanex.cloudt.core.dpr.service.RoleDataPermissionRuleService;
import com.dradanex.cloudt.core.tenant.support.TenantClientProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 追加租户条件
 */
public class CloudTenantBeanSearcher implements BeanSearcher {

    /**
     * Receives every delegated query after the parameter rewrite, never the caller's original map.
     */
    private final BeanSearcher beanSearcher;

    @SuppressWarnings("unused")
    private final TenantClientProvider tenantClientProvider;

    /**
     * Only its tenant engine is called here, and it is called before each delegated query.
     */
    private final RoleDataPermissionRuleService dataPermissionRuleService;

    /**
     * No null checks are made; a null searcher or service fails on the first query rather than
     * here.
     */
    public CloudTenantBeanSearcher(BeanSearcher beanSearcher, TenantClientProvider tenantClientProvider, RoleDataPermissionRuleService dataPermissionRuleService) {
        this.beanSearcher = beanSearcher;
        this.tenantClientProvider = tenantClientProvider;
        this.dataPermissionRuleService = dataPermissionRuleService;
    }

    /**
     * 以空检索参数检索
     *
     * @param beanClass 检索目标类
     * @return SearchResult
     */
    public <T> SearchResult<T> search(Class<T> beanClass) {
        return this.search(beanClass, new HashMap<>());
    }

    @Override
    public <T> SearchResult<T> search(Class<T> beanClass, Map<String, Object> paraMap) {
        // The caller's map goes to the tenant engine, and build() on the returned MapBuilder is
        // what the wrapped searcher filters by.
        MapBuilder userMap = this.dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.search(beanClass, userMap.build());
    }

    /**
     * Refused even when a parameter map is supplied; summaries must use the map-taking String[]
     * overload.
     */
    public <T> SearchResult<T> search(Class<T> beanClass, String summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<T> search(Class<T> beanClass, Map<String, Object> paraMap, String summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<T> search(Class<T> beanClass, FieldFns.FieldFn<T, ?> summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> SearchResult<T> search(Class<T> beanClass, Map<String, Object> paraMap, FieldFns.FieldFn<T, ?> summaryField) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    /**
     * Unlike search(Class), this does not fall back to an empty map; it throws before any rewrite.
     */
    public <T> SearchResult<T> search(Class<T> beanClass, String[] summaryFields) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    @Override
    public <T> SearchResult<T> search(Class<T> beanClass, Map<String, Object> paraMap, String[] summaryFields) {
        // This is the single delegated summary path; summaryFields reach the wrapped searcher
        // unchanged.
        MapBuilder userMap = this.dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.search(beanClass, userMap.build(), summaryFields);
    }

    public <T> T searchFirst(Class<T> beanClass) {
        return this.searchFirst(beanClass, new HashMap<>());
    }

    @Override
    public <T> T searchFirst(Class<T> beanClass, Map<String, Object> paraMap) {
        // The first row is chosen by the wrapped searcher under the tenant-rewritten conditions.
        MapBuilder userMap = this.dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchFirst(beanClass, userMap.build());
    }

    public <T> List<T> searchList(Class<T> beanClass) {
        return this.searchList(beanClass, new HashMap<>());
    }

    @Override
    public <T> List<T> searchList(Class<T> beanClass, Map<String, Object> paraMap) {
        // searchList and searchAll share this rewrite and differ only in the method they call on
        // the wrapped searcher.
        MapBuilder userMap = this.dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchList(beanClass, userMap.build());
    }

    public <T> List<T> searchAll(Class<T> beanClass) {
        return this.searchAll(beanClass, new HashMap<>());
    }

    @Override
    public <T> List<T> searchAll(Class<T> beanClass, Map<String, Object> paraMap) {
        MapBuilder userMap = this.dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchAll(beanClass, userMap.build());
    }

    public <T> Number searchCount(Class<T> beanClass) {
        return this.searchCount(beanClass, new HashMap<>());
    }

    @Override
    public <T> Number searchCount(Class<T> beanClass, Map<String, Object> paraMap) {
        // The count uses the same rewritten map a list query would, so the two stay consistent for
        // the same input.
        MapBuilder userMap = this.dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchCount(beanClass, userMap.build());
    }

    /**
     * Throws while the map-taking String form below delegates, so a sum with no filters needs an
     * explicit map, e.g. searchSum(SomeBean.class, new HashMap<>(), "amount").
     */
    public <T> Number searchSum(Class<T> beanClass, String field) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    @Override
    public <T> Number searchSum(Class<T> beanClass, Map<String, Object> paraMap, String field) {
        MapBuilder userMap = this.dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchSum(beanClass, userMap.build(), field);
    }

    /**
     * Field-function sums are rejected with or without a parameter map.
     */
    public <T> Number searchSum(Class<T> beanClass, FieldFns.FieldFn<T, ?> field) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> Number searchSum(Class<T> beanClass, Map<String, Object> paraMap, FieldFns.FieldFn<T, ?> field) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    public <T> Number[] searchSum(Class<T> beanClass, String[] fields) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    @Override
    public <T> Number[] searchSum(Class<T> beanClass, Map<String, Object> paraMap, String[] fields) {
        MapBuilder userMap = this.dataPermissionRuleService.tenantSearcherHandleEngine(beanClass, paraMap);
        // The Number[] comes straight from the wrapped searcher after the tenant rewrite, with one
        // entry per requested field as that searcher returns it.
        return this.beanSearcher.searchSum(beanClass, userMap.build(), fields);
    }
}
