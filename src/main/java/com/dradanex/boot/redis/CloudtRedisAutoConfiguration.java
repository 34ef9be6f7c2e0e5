/*
 * Builds the Redis beans for a Spring Boot application: templates, pub/sub and stream listener
 * containers, helper utilities and a Redis-backed CacheManager. The serializers of the primary
 * RedisTemplate come from a RedisSerializerProvider built around the CacheKeyGenerator. The
 * StringRedisTemplate, the pub/sub subscribers and the stream container options then reuse that
 * template's serializers, so every component encodes keys the same way. The injected
 * CloudtRedisProperties is read only when the stream options are built.
 */
package com.dradanex.boot.redis;

import cn.hutool.core.util.ArrayUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.redis.common.CacheKeyGenerator;
import com.dradanex.boot.redis.common.RedisMessageSubscribe;
import com.dradanex.boot.redis.common.support.RedisSerializerProvider;
import com.dradanex.boot.redis.support.DefaultRedisSerializerProvider;
import com.dradanex.boot.redis.support.RedisMessageDelegate;
import com.dradanex.boot.threadpool.common.ThreadPoolHolder;
import com.dradanex.boot.wrapper.RedisWrapper;
import com.dradanex.cloudt.common.util.RedLockUtils;
import com.dradanex.cloudt.common.util.RedisUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.stream.StreamMessageListenerContainer;

/**
 * redis配置
 */
@EnableConfigurationProperties({CloudtRedisProperties.class, RedisProperties.class})
@ConditionalOnClass(RedisTemplate.class)
@AutoConfigureAfter({CloudtRedisKeyAutoConfiguration.class})
public class CloudtRedisAutoConfiguration {

    // Used only by the stream container's error handler.
    private static final Logger logger = CloudtBootLoggerFactory.CACHE_REDIS.getLogger(CloudtRedisAutoConfiguration.class);

    // Only its stream section is read, for the stream thread pool, poll timeout and batch size.
    private final CloudtRedisProperties cloudtRedisProperties;

    public CloudtRedisAutoConfiguration(CloudtRedisProperties cloudtRedisProperties) {
        this.cloudtRedisProperties = cloudtRedisProperties;
    }

    /**
     * redis扩展
     *
     * @return RedisWrapper
     */
    @Bean
    @ConditionalOnMissingBean(RedisWrapper.class)
    public RedisWrapper redisWrapper() {
        // Fallback wrapper that an application's own RedisWrapper bean replaces; it adds no
        // behaviour around the operation.
        return new RedisWrapper() {
            @Override
            public <R, T> R apply(Supplier<R> operationProvider, T request) {
                // The request argument is ignored; the supplier's result or exception passes
                // straight back to the caller.
                return operationProvider.get();
            }
        };
    }

    // Hands the CacheKeyGenerator to DefaultRedisSerializerProvider; the five serializers it
    // exposes are the ones redisTemplate installs.
    @Bean
    public RedisSerializerProvider defaultRedisSerializerProvider(CacheKeyGenerator cacheKeyGenerator) {
        return new DefaultRedisSerializerProvider(cacheKeyGenerator);
    }

    // Named "redisTemplate" and marked primary, so injection by RedisTemplate type resolves to
    // this instance.
    @Bean(name = "redisTemplate")
    @Primary
    public RedisTemplate redisTemplate(RedisConnectionFactory redisConnectionFactory,
                                       RedisSerializerProvider redisSerializerProvider) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        redisTemplate.setKeySerializer(redisSerializerProvider.keySerializer());
        redisTemplate.setHashKeySerializer(redisSerializerProvider.hashKeySerializer());
        redisTemplate.setValueSerializer(redisSerializerProvider.valueSerializer());
        redisTemplate.setHashValueSerializer(redisSerializerProvider.hashValueSerializer());
        redisTemplate.setStringSerializer(redisSerializerProvider.stringSerializer());
        // With the default serializer disabled, any serializer the provider returns as null stays
        // null instead of being filled with Spring's JDK serializer during initialisation.
        redisTemplate.setEnableDefaultSerializer(false);
        return redisTemplate;
    }

    // Derived entirely from redisTemplate instead of its own provider, so both templates share one
    // connection factory and key encoding.
    @Bean("stringRedisTemplate")
    public StringRedisTemplate stringRedisTemplate(RedisTemplate redisTemplate) {
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        stringRedisTemplate.setConnectionFactory(redisTemplate.getConnectionFactory());
        stringRedisTemplate.setKeySerializer(redisTemplate.getKeySerializer());
        // Values and hash values use the string serializer rather than redisTemplate's value
        // serializer, so plain strings are stored as text here.
        stringRedisTemplate.setValueSerializer(redisTemplate.getStringSerializer());
        stringRedisTemplate.setHashKeySerializer(redisTemplate.getHashKeySerializer());
        stringRedisTemplate.setHashValueSerializer(redisTemplate.getStringSerializer());
        stringRedisTemplate.setStringSerializer(redisTemplate.getStringSerializer());
        // Copies the disabled flag, so this template does not fall back to default serializers
        // either.
        stringRedisTemplate.setEnableDefaultSerializer(redisTemplate.isEnableDefaultSerializer());
        return stringRedisTemplate;
    }

    /**
     * 配置 Redis 消息侦听器容器
     *
     * @param connectionFactory   connection factory for creating connections to Redis
     * @param redisTemplate       redisTemplate
     * @param stringRedisTemplate stringRedisTemplate
     * @return the listener container
     */
    @Bean
    @ConditionalOnBean(RedisMessageSubscribe.class)
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory connectionFactory,
                                                                       RedisTemplate redisTemplate,
                                                                       StringRedisTemplate stringRedisTemplate,
                                                                       ObjectProvider<RedisMessageSubscribe> subscribeObjectProvider) {
        // Not started here; Spring's lifecycle starts the container once the context is refreshed.
        RedisMessageListenerContainer redisMessageListenerContainer = new RedisMessageListenerContainer();
        redisMessageListenerContainer.setConnectionFactory(connectionFactory);

        // addMessageListener(监听器实例，监听主题列表)
        // 如果自定义了key序列化或者hashkey 序列化器，需要通过RedisMessageDelegate 包装下
        for (RedisMessageSubscribe redisMessageSubscribe : subscribeObjectProvider) {
            addSubscriber(redisMessageListenerContainer, redisMessageSubscribe,
                stringRedisTemplate.getStringSerializer(), redisTemplate.getValueSerializer());
        }
        // 返回消息监听器容器
        return redisMessageListenerContainer;
    }

    // Options for the stream container; the key, hash key and hash value serializers match
    // redisTemplate so stream entries use the same encoding.
    @Bean
    public StreamMessageListenerContainer.StreamMessageListenerContainerOptions streamMessageListenerContainerOptions(RedisTemplate redisTemplate) {
        CloudtRedisProperties.Stream stream = cloudtRedisProperties.getStream();

        // A dedicated pool sized from the stream properties runs the stream polling tasks.
        ThreadPoolExecutor threadPoolExecutor = ThreadPoolHolder.createThreadPool(stream.getThreadPrefix(), stream.getThreadCoreSize(), stream.getThreadMaxSize());
        // The error handler only logs, so a failing message is reported and polling carries on.
        return StreamMessageListenerContainer.StreamMessageListenerContainerOptions
            .builder()
            .keySerializer(redisTemplate.getKeySerializer())
            .hashKeySerializer(redisTemplate.getHashKeySerializer())
            .hashValueSerializer(redisTemplate.getHashValueSerializer())
            .executor(threadPoolExecutor)
            .pollTimeout(stream.getPoolTimeOut())
            .batchSize(stream.getBatchSize())
            .errorHandler(t -> logger.error("Redis Stream异常：", t))
            .build();
    }

    // Built from the options bean above.
    @Bean
    public StreamMessageListenerContainer streamMessageListenerContainer(RedisConnectionFactory connectionFactory,
                                                                         StreamMessageListenerContainer.StreamMessageListenerContainerOptions options) {
        StreamMessageListenerContainer listenerContainer = StreamMessageListenerContainer.create(connectionFactory, options);
        // Started before it is returned, so it is already running when RedisUtils receives it.
        listenerContainer.start();
        return listenerContainer;
    }

    // RedisUtils receives the primary template, the running stream container and the key
    // generator.
    @Bean
    public RedisUtils redisUtils(RedisTemplate<Object, Object> redisTemplate, StreamMessageListenerContainer streamMessageListenerContainer, CacheKeyGenerator cacheKeyGenerator) {
        return new RedisUtils(redisTemplate, streamMessageListenerContainer, cacheKeyGenerator);
    }

    // Redisson is passed as an ObjectProvider rather than a RedissonClient, so creating this bean
    // does not itself require a RedissonClient bean.
    @Bean
    public RedLockUtils redLockUtils(CacheKeyGenerator cacheKeyGenerator, ObjectProvider<RedissonClient> redissonClientObjectProvider) {
        return new RedLockUtils(cacheKeyGenerator, redissonClientObjectProvider);
    }

    /**
     * 注册redis缓存
     */
    @Bean
    @Primary
    public CacheManager redisCacheManager(RedisConnectionFactory redisConnectionFactory,
                                          CacheKeyGenerator cacheKeyGenerator) {
        // The locking writer takes a Redis lock around cache writes, and null results are not
        // cached. Each entry key is the computeKey result for the cache name followed by "::" and
        // the entry key; for example, a computed prefix P and key 42 give P::42.
        return new RedisCacheManager(RedisCacheWriter.lockingRedisCacheWriter(redisConnectionFactory), RedisCacheConfiguration
            .defaultCacheConfig()
            .disableCachingNullValues()
            .computePrefixWith(cacheName -> cacheKeyGenerator.computeKey(cacheName) + "::"));
    }

    /**
     * 添加监听器
     *
     * @param container   redis消息监听容器
     * @param subscribe   事件订阅者
     * @param channelSerializer 序列化器
     */
    @SuppressWarnings({"java:S3776", "java:S6204"})
    private void addSubscriber(RedisMessageListenerContainer container, RedisMessageSubscribe subscribe,
                               RedisSerializer<String> channelSerializer, RedisSerializer<?> valueSerializer) {
        // ArrayUtil treats null and zero-length arrays alike, so a subscriber with neither
        // channels nor patterns makes bean creation, and hence startup, fail.
        if (ArrayUtil.isEmpty(subscribe.channel()) && ArrayUtil.isEmpty(subscribe.channelPattern())) {
            throw new IllegalStateException(subscribe.getClass().getName() + "未配置监听的channel");
        }

        // Exact channels and patterns are handled independently; a subscriber that declares both
        // gets two delegate listeners that share the same subscribe instance.
        if (ArrayUtil.isNotEmpty(subscribe.channel())) {
            // distinct drops repeated channel names, so each channel is subscribed once for this
            // subscriber.
            List<ChannelTopic> channelTopics = Arrays.stream(subscribe.channel())
                .distinct()
                .map(ChannelTopic::new)
                .collect(Collectors.toList());
            // The delegate decodes the channel and body with the given serializers before passing
            // the message on to the subscriber.
            container.addMessageListener(new RedisMessageDelegate(subscribe, channelSerializer, valueSerializer), channelTopics);
        }
        if (ArrayUtil.isNotEmpty(subscribe.channelPattern())) {
            // Pattern topics match channels by glob pattern; duplicates are dropped in the same
            // way as for exact channels.
            List<PatternTopic> patternTopics = Arrays.stream(subscribe.channelPattern())
                .distinct()
                .map(PatternTopic::new)
                .collect(Collectors.toList());
            container.addMessageListener(new RedisMessageDelegate(subscribe, channelSerializer, valueSerializer), patternTopics);
        }
    }
}
