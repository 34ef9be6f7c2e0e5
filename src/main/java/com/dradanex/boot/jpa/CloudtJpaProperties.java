package com.dradanex.boot.jpa;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * JPA配置
 */
@ConfigurationProperties(prefix = CloudtJpaProperties.CONFIG_PREFIX)
public class CloudtJpaProperties {

    public static final String CONFIG_PREFIX = "elitesland.jpa";

    /**
     * 批量保存时，每保存多少条清理一次会话缓存
     */
    private int clearCacheSize = 500;

    /**
     * Blaze Persistence 配置，属性名同 com.blazebit.persistence.*
     */
    private Blaze blaze = new Blaze();

    public int getClearCacheSize() {
        return clearCacheSize;
    }

    public void setClearCacheSize(int clearCacheSize) {
        this.clearCacheSize = clearCacheSize;
    }

    public Blaze getBlaze() {
        return blaze;
    }

    public void setBlaze(Blaze blaze) {
        this.blaze = blaze;
    }

    public static class Blaze {
        private Boolean compatibleMode = false;
        private Boolean returningClauseCaseSensitive = true;
        private Boolean sizeToCountTransformation = true;
        private Boolean implicitGroupByFromSelect = true;
        private Boolean implicitGroupByFromHaving = true;
        private Boolean implicitGroupByFromOrderBy = true;
        private Boolean expressionOptimization = true;
        private String cacheClass = "com.blazebit.persistence.parser.expression.ConcurrentHashMapExpressionCache";
        private Boolean filterNulls = true;
        private Boolean parameterLiteralRendering = true;
        private Boolean optimizedKeysetPredicateRendering = true;
        private String inlineIdQuery = "auto";
        private String inlineCountQuery = "auto";
        private String inlineCtes = "auto";
        private Boolean queryPlanCacheEnabled = true;
        private Boolean criteriaNegationWrapper = true;
        private Boolean criteriaValueAsParameter = true;

        public Boolean getCompatibleMode() {
            return compatibleMode;
        }

        public void setCompatibleMode(Boolean compatibleMode) {
            this.compatibleMode = compatibleMode;
        }

        public Boolean getReturningClauseCaseSensitive() {
            return returningClauseCaseSensitive;
        }

        public void setReturningClauseCaseSensitive(Boolean returningClauseCaseSensitive) {
            this.returningClauseCaseSensitive = returningClauseCaseSensitive;
        }

        public Boolean getSizeToCountTransformation() {
            return sizeToCountTransformation;
        }

        public void setSizeToCountTransformation(Boolean sizeToCountTransformation) {
            this.sizeToCountTransformation = sizeToCountTransformation;
        }

        public Boolean getImplicitGroupByFromSelect() {
            return implicitGroupByFromSelect;
        }

        public void setImplicitGroupByFromSelect(Boolean implicitGroupByFromSelect) {
            this.implicitGroupByFromSelect = implicitGroupByFromSelect;
        }

        public Boolean getImplicitGroupByFromHaving() {
            return implicitGroupByFromHaving;
        }

        public void setImplicitGroupByFromHaving(Boolean implicitGroupByFromHaving) {
            this.implicitGroupByFromHaving = implicitGroupByFromHaving;
        }

        public Boolean getImplicitGroupByFromOrderBy() {
            return implicitGroupByFromOrderBy;
        }

        public void setImplicitGroupByFromOrderBy(Boolean implicitGroupByFromOrderBy) {
            this.implicitGroupByFromOrderBy = implicitGroupByFromOrderBy;
        }

        public Boolean getExpressionOptimization() {
            return expressionOptimization;
        }

        public void setExpressionOptimization(Boolean expressionOptimization) {
            this.expressionOptimization = expressionOptimization;
        }

        public String getCacheClass() {
            return cacheClass;
        }

        public void setCacheClass(String cacheClass) {
            this.cacheClass = cacheClass;
        }

        public Boolean getFilterNulls() {
            return filterNulls;
        }

        public void setFilterNulls(Boolean filterNulls) {
            this.filterNulls = filterNulls;
        }

        public Boolean getParameterLiteralRendering() {
            return parameterLiteralRendering;
        }

        public void setParameterLiteralRendering(Boolean parameterLiteralRendering) {
            this.parameterLiteralRendering = parameterLiteralRendering;
        }

        public Boolean getOptimizedKeysetPredicateRendering() {
            return optimizedKeysetPredicateRendering;
        }

        public void setOptimizedKeysetPredicateRendering(Boolean optimizedKeysetPredicateRendering) {
            this.optimizedKeysetPredicateRendering = optimizedKeysetPredicateRendering;
        }

        public String getInlineIdQuery() {
            return inlineIdQuery;
        }

        public void setInlineIdQuery(String inlineIdQuery) {
            this.inlineIdQuery = inlineIdQuery;
        }

        public String getInlineCountQuery() {
            return inlineCountQuery;
        }

        public void setInlineCountQuery(String inlineCountQuery) {
            this.inlineCountQuery = inlineCountQuery;
        }

        public String getInlineCtes() {
            return inlineCtes;
        }

        public void setInlineCtes(String inlineCtes) {
            this.inlineCtes = inlineCtes;
        }

        public Boolean getQueryPlanCacheEnabled() {
            return queryPlanCacheEnabled;
        }

        public void setQueryPlanCacheEnabled(Boolean queryPlanCacheEnabled) {
            this.queryPlanCacheEnabled = queryPlanCacheEnabled;
        }

        public Boolean getCriteriaNegationWrapper() {
            return criteriaNegationWrapper;
        }

        public void setCriteriaNegationWrapper(Boolean criteriaNegationWrapper) {
            this.criteriaNegationWrapper = criteriaNegationWrapper;
        }

        public Boolean getCriteriaValueAsParameter() {
            return criteriaValueAsParameter;
        }

        public void setCriteriaValueAsParameter(Boolean criteriaValueAsParameter) {
            this.criteriaValueAsParameter = criteriaValueAsParameter;
        }
    }
}
