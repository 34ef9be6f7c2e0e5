/*
 * Registers Bean Searcher extensions ahead of Bean Searcher's own auto-configuration, and only
 * when the BeanSearcher class is on the classpath. It supplies a primary GroupPair.Resolver plus
 * two PostgreSQL field convertors, which are created only when the PGobject class is also present.
 */
package com.dradanex.boot.datasecurity.config;

import cn.zhxu.bs.BeanSearcher;
import cn.zhxu.bs.boot.BeanSearcherAutoConfiguration;
import cn.zhxu.bs.group.GroupPair;

import com.dradanex.boot.datasecurity.dpr.beansearcher.PGobjectBFieldConvertor;
import com.dradanex.boot.datasecurity.dpr.beansearcher.PGobjectMFieldConvertor;
import com.dradanex.boot.datasecurity.support.CloudtGroupPairResolver;

import org.postgresql.util.PGobject;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

/**
 * beansearcher 自定义拓展配置
 */
@AutoConfigureBefore(BeanSearcherAutoConfiguration.class)
@ConditionalOnClass(BeanSearcher.class)
public class CloudtBeanSearcherAutoConfiguration {

    /**
     * GroupPair.Resolver
     */
    @Bean
    @Primary
    public GroupPair.Resolver groupPairResolver() {
        // @Primary makes this the bean injected wherever a single GroupPair.Resolver is requested
        // and more than one bean of that type exists.
        return new CloudtGroupPairResolver();
    }

    /**
     * PGobjectBFieldConvertor，支持postgres查询的ArrayList映射处理
     */
    @Bean
    @ConditionalOnClass(PGobject.class)
    public PGobjectBFieldConvertor PGobjectBFieldConvertor() {
        return new PGobjectBFieldConvertor();
    }

    /**
     * PGobjectMFieldConvertor，支持postgres查询的String值映射处理
     */
    @Bean
    @ConditionalOnClass(PGobject.class)
    public PGobjectMFieldConvertor PGobjectMFieldConvertor() {
        return new PGobjectMFieldConvertor();
    }


}
