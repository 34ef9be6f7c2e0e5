/*
 * Registers Spring beans for building Redis cache keys: a fallback tenant prefix used only when no
 * other RedisKeyPrefix bean exists, and a key generator that prepends the configured prefix and
 * then the tenant prefix, each followed by a colon. Both prefixes are read again on every key.
 */
package com.dradanex.boot.redis;

import com.dradanex.boot.redis.common.support.RedisKeyPrefix;
import com.dradanex.cloudt.common.config.cache.CacheKeyGenerator;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

/**
 * 单独Redis提供配置，前置依赖的配置
 *
 */
@EnableConfigurationProperties({CloudtRedisProperties.class})
public class CloudtRedisKeyAutoConfiguration {
    private final CloudtRedisProperties cloudtRedisProperties;

    public CloudtRedisKeyAutoConfiguration(CloudtRedisProperties cloudtRedisProperties){
        this.cloudtRedisProperties=cloudtRedisProperties;
    }

    @Bean
    @ConditionalOnMissingBean
    public RedisKeyPrefix redisKeyPrefixDefault(){
        return () -> "tenant_default";
    }

    @Bean
    public CacheKeyGenerator redisCacheKeyGenerator(RedisKeyPrefix redisKeyPrefix){
        return key->{
            String pre = "";
            if(StringUtils.hasText(cloudtRedisProperties.getPrefix())){
                pre = cloudtRedisProperties.getPrefix()+":";
            }
            if(redisKeyPrefix!=null) {
                String keyPrefix = redisKeyPrefix.getKeyPrefix();
                if (StringUtils.hasText(keyPrefix)) {
                    pre += keyPrefix + ":";
                }
            }
            // Example: prefix "app" and tenant "t1" give "app:t1:", so "user" becomes
            // "app:t1:user", while "app:t1:user" is returned unchanged. With both prefixes empty,
            // the key is returned as is.
            if(key.indexOf(pre)==0){
                return key;
            }else{
                return pre+key;
            }
        };
    }

}
