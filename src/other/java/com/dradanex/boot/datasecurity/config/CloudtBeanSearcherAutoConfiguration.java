package com.dradanex.boot.datasecurity.config;

import cn.zhxu.bs.BeanSearcher;
import cn.zhxu.bs.boot.BeanSearcherAutoConfiguration;
import cn.zhxu.bs.group.GroupPair;

import com.dradanex.boot.datasecurity.dpr.beansearcher.PGobjectBFieldConvertor;
import com.dradanex.boot.datasecurity.dpr.beansearcher.PGobjectMFieldConvertor;
import com.dradanex.boot.datasecurity.support.CloudtGroupPairResolver;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

/**
 * BeanSearcher 配置,此配置位于 {@link BeanSearcherAutoConfiguration} 之前
 *
 */
@AutoConfigureBefore(BeanSearcherAutoConfiguration.class)
@ConditionalOnClass(BeanSearcher.class)
public class CloudtBeanSearcherAutoConfiguration {

    @Bean
    @Primary
    public GroupPair.Resolver groupPairResolver() {
        return new CloudtGroupPairResolver();
    }

    /**
     * pg库转换
     */
    @Bean
    public PGobjectBFieldConvertor PGobjectBFieldConvertor() {
        return new PGobjectBFieldConvertor();
    }

    @Bean
    public PGobjectMFieldConvertor PGobjectMFieldConvertor() {
        return new PGobjectMFieldConvertor();
    }
}
