/*
 * When the property elitesland.transaction.enable is true, registers a transaction interceptor and
 * an advisor that applies it to methods matched by the configured pointcut. The interceptor picks
 * transaction settings by method-name prefix, merging configured prefixes with built-in defaults.
 * Write prefixes get a read-write REQUIRED transaction with a timeout and rollback on any
 * Exception. Read prefixes, and every other method through the "*" fallback, get a read-only
 * SUPPORTS attribute.
 */
package com.dradanex.boot.transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * 《切面式》事务管理配置
 */
@Aspect
@ConditionalOnProperty(value = "elitesland.transaction.enable", havingValue = "true")
@EnableConfigurationProperties(TransactionProperties.class)
@EnableTransactionManagement
class CloudtTransactionAutoConfiguration {

    // 默认「增」|「改」|「删」方法前缀
    private final Set<String> defaultRequiredPrefix = Set.of(
            "add",
            "insert",
            "create",
            "submit",
            "upsert",
            "update",
            "modify",
            "edit",
            "save",
            "delete",
            "remove",
            "batch",
            "set",
            "exec",
            "import");

    // 默认「查」方法前缀
    private final Set<String> defaultReadonlyPrefix = Set.of(
            "get",
            "find",
            "query",
            "list",
            "page",
            "select",
            "count",
            "is",
            "exists",
            "all",
            "export");

    private final PlatformTransactionManager transactionManager;
    private final TransactionProperties transactionProperties;

    public CloudtTransactionAutoConfiguration(PlatformTransactionManager transactionManager,
                                              TransactionProperties transactionProperties) {
        this.transactionManager = transactionManager;
        this.transactionProperties = transactionProperties;
    }

    /**
     * 配置「声明式事务增强策略」：只读|读写|超时
     */
    @Bean("txAdvice")
    public TransactionInterceptor transactionInterceptor() {
        NameMatchTransactionAttributeSource source = new NameMatchTransactionAttributeSource();
        // The map from obtainTransactionAttribute decides the attribute for each intercepted
        // method by matching its name against the prefix patterns.
        source.setNameMap(obtainTransactionAttribute());

        TransactionInterceptor transactionInterceptor = new TransactionInterceptor();
        transactionInterceptor.setTransactionManager(transactionManager);
        transactionInterceptor.setTransactionAttributeSource(source);
        return transactionInterceptor;
    }

    /**
     * 配置「声明式事务拦截切面」
     */
    @Bean("transactionAdviceAdvisor")
    public Advisor transactionAdviceAdvisor() {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // The configured value is the body of an execution designator, so "*
        // com.x..service.*.*(..)" becomes "execution(* com.x..service.*.*(..))".
        pointcut.setExpression("execution(" + transactionProperties.getPointcut() + ")");
        // Pairs the pointcut with the interceptor built above, so only matched methods get
        // transaction handling.
        return new DefaultPointcutAdvisor(pointcut, transactionInterceptor());
    }

    /**
     * 构建事务增强策略：只读|读写|超时
     */
    private Map<String, TransactionAttribute> obtainTransactionAttribute() {
        // 构建只读事务模型：不开启事务，已在事务中时加入
        RuleBasedTransactionAttribute readonly = new RuleBasedTransactionAttribute();
        readonly.setReadOnly(true);
        // SUPPORTS opens no transaction of its own and joins one that is already active.
        readonly.setPropagationBehavior(TransactionDefinition.PROPAGATION_SUPPORTS);

        // 构建读写事务模型：任何异常都要回滚
        RuleBasedTransactionAttribute required = new RuleBasedTransactionAttribute();
        required.setReadOnly(false);
        required.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        // 事务设置超时时间
        required.setTimeout((int) transactionProperties.getTimeout().toSeconds());
        // Besides the timeout, which is the configured Duration in whole seconds (30s gives 30),
        // this rule makes checked exceptions roll back too, not only runtime exceptions and
        // errors.
        required.getRollbackRules().add(new RollbackRuleAttribute(Exception.class));

        // 获取「配置&默认值-增|改|删」方法前缀
        Set<String> setRequired = transactionProperties.getRequiredMethodPrefix();
        setRequired.addAll(defaultRequiredPrefix);
        // A "*" left here would become the pattern "**" below, which matches every method name and
        // would pull all methods into the read-write attribute.
        setRequired.remove("*"); // ！重要

        // 获取「配置&默认值-查」方法前缀
        Set<String> setReadonly = transactionProperties.getReadonlyMethodPrefix();
        setReadonly.addAll(defaultReadonlyPrefix);
        // Same reason as above: a "**" pattern would make every method read-only, overriding the
        // write prefixes.
        setReadonly.remove("*"); // ！重要

        // 完成「声明式事务增强策略」
        Map<String, TransactionAttribute> attributeMap = new HashMap<>(64);

        for (String p : setRequired)
            attributeMap.put(p.trim() + "*", required);
        // This loop runs after the read-write loop, so a prefix in both sets is overwritten and
        // ends up read-only.
        for (String p : setReadonly)
            attributeMap.put(p.trim() + "*", readonly);
        // A longer matching pattern wins over "*", so "saveOrder" uses "save*" while "handle"
        // falls back to read-only.
        attributeMap.put("*", readonly); // 默认，其他方法只读

        return attributeMap;
    }
}
