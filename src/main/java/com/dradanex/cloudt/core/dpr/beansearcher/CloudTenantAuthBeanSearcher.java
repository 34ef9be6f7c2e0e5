/*
 * Wraps another BeanSearcher so each supported query first passes its bean class and parameter map
 * through RoleDataPermissionRuleService.tenantAuthSearcherHandleEngine. The wrapped searcher then
 * runs with the map built from the returned MapBuilder. Overloads without a parameter map pass an
 * empty HashMap into the map-taking version, so they get the same rewrite. The summary overloads
 * that take a single field or a field function, and the String[] summary form without a map, throw
 * RuntimeException. So do the sum overloads that take a field function or have no map. Only the
 * map-taking String[] summary form and the map-taking String and String[] sum forms reach the
 * wrapped searcher.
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
 * 追加租户条件与数据权限
 */
public class CloudTenantAuthBeanSearcher implements BeanSearcher {

    /**
     * bean-searcher
     */
    private final BeanSearcher beanSearcher;

    @SuppressWarnings("unused")
    private final TenantClientProvider tenantClientProvider;

    /**
     * Every delegating query calls this service before the wrapped searcher, so the order is
     * always rewrite, then search.
     */
    private final RoleDataPermissionRuleService dataPermissionRuleService;


    /**
     * The collaborators are stored as given, without null checks; a null service or searcher only
     * fails on the first query.
     */
    public CloudTenantAuthBeanSearcher(BeanSearcher beanSearcher, TenantClientProvider tenantClientProvider, RoleDataPermissionRuleService dataPermissionRuleService) {
        this.beanSearcher = beanSearcher;
        this.tenantClientProvider = tenantClientProvider;
        this.dataPermissionRuleService = dataPermissionRuleService;
    }

    /**
     * A fresh HashMap per call means the engine never receives a map shared between calls.
     */
    public <T> SearchResult<T> search(Class<T> beanClass) {
        return search(beanClass, new HashMap<>());
    }

    @Override
    public <T> SearchResult<T> search(Class<T> beanClass, Map<String, Object> paraMap) {
        // The caller's map goes to the engine, and build() on the returned MapBuilder produces the
        // parameters the wrapped searcher actually sees. Whatever conditions the engine adds
        // therefore decide the rows returned.
        MapBuilder userMap = this.dataPermissionRuleService.tenantAuthSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.search(beanClass, userMap.build());
    }

    /**
     * Single-field summaries are refused even when a parameter map is supplied, so callers needing
     * a summary must use the map-taking String[] overload.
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
     * Unlike search(Class), this form does not default to an empty map; it throws before any
     * rewrite happens.
     */
    public <T> SearchResult<T> search(Class<T> beanClass, String[] summaryFields) {
        throw new RuntimeException("数据权限，暂不支持统计检索");
    }

    /**
     * This is the only summary path that is delegated; summaryFields pass through to the wrapped
     * searcher unchanged after the parameter rewrite.
     */
    @Override
    public <T> SearchResult<T> search(Class<T> beanClass, Map<String, Object> paraMap, String[] summaryFields) {
        MapBuilder userMap = this.dataPermissionRuleService.tenantAuthSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.search(beanClass, userMap.build(), summaryFields);
    }

    public <T> T searchFirst(Class<T> beanClass) {
        return searchFirst(beanClass, new HashMap<>());
    }

    @Override
    public <T> T searchFirst(Class<T> beanClass, Map<String, Object> paraMap) {
        // The wrapped searcher picks the first row, and it does so under the rewritten conditions
        // rather than the caller's raw map.
        MapBuilder userMap = this.dataPermissionRuleService.tenantAuthSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchFirst(beanClass, userMap.build());
    }

    public <T> List<T> searchList(Class<T> beanClass) {
        return searchList(beanClass, new HashMap<>());
    }

    @Override
    public <T> List<T> searchList(Class<T> beanClass, Map<String, Object> paraMap) {
        // searchList and searchAll share the same rewrite step and differ only in which method of
        // the wrapped searcher they call.
        MapBuilder userMap = this.dataPermissionRuleService.tenantAuthSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchList(beanClass, userMap.build());
    }

    public <T> List<T> searchAll(Class<T> beanClass) {
        return searchAll(beanClass, new HashMap<>());
    }

    @Override
    public <T> List<T> searchAll(Class<T> beanClass, Map<String, Object> paraMap) {
        MapBuilder userMap = this.dataPermissionRuleService.tenantAuthSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchAll(beanClass, userMap.build());
    }

    public <T> Number searchCount(Class<T> beanClass) {
        return searchCount(beanClass, new HashMap<>());
    }

    @Override
    public <T> Number searchCount(Class<T> beanClass, Map<String, Object> paraMap) {
        // The count is taken under the rewritten conditions, so it matches what searchList would
        // return for the same map.
        MapBuilder userMap = this.dataPermissionRuleService.tenantAuthSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchCount(beanClass, userMap.build());
    }

    /**
     * This form throws while the map-taking String form delegates, so a sum with no filters needs
     * an explicit map, e.g. searchSum(SomeBean.class, new HashMap<>(), "amount").
     */
    public <T> Number searchSum(Class<T> beanClass, String field) {
        throw new RuntimeException("数据权限，暂不支持聚合检索");
    }

    @Override
    public <T> Number searchSum(Class<T> beanClass, Map<String, Object> paraMap, String field) {
        MapBuilder userMap = this.dataPermissionRuleService.tenantAuthSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchSum(beanClass, userMap.build(), field);
    }

    /**
     * Field-function sums are refused with or without a parameter map; use the String or String[]
     * map-taking forms.
     */
    public <T> Number searchSum(Class<T> beanClass, FieldFns.FieldFn<T, ?> field) {
        throw new RuntimeException("数据权限，暂不支持聚合检索");
    }

    public <T> Number searchSum(Class<T> beanClass, Map<String, Object> paraMap, FieldFns.FieldFn<T, ?> field) {
        throw new RuntimeException("数据权限，暂不支持聚合检索");
    }

    public <T> Number[] searchSum(Class<T> beanClass, String[] fields) {
        throw new RuntimeException("数据权限，暂不支持聚合检索");
    }

    @Override
    public <T> Number[] searchSum(Class<T> beanClass, Map<String, Object> paraMap, String[] fields) {
        // The Number[] comes straight from the wrapped searcher for the given fields, after the
        // same rewrite as every other delegated query.
        MapBuilder userMap = this.dataPermissionRuleService.tenantAuthSearcherHandleEngine(beanClass, paraMap);
        return this.beanSearcher.searchSum(beanClass, userMap.build(), fields);
    }
}
