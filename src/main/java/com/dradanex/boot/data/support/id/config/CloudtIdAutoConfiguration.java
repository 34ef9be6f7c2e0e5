package com.dradanex.boot.data.support.id.config;

import cn.hutool.core.thread.NamedThreadFactory;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.id.provider.snowflake.config.SnowflakeConfig;
import com.dradanex.boot.data.support.id.provider.uidgenerator.config.UidConfig;
import com.dradanex.boot.provider.CloudtIdCreator;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.JdbcProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * ID生成器自动配置
 * <p>
 * elitesland.id.gen-type选择雪花算法（默认）或uid-generator，elitesland.id.assigner-type选择workerId的分配方式（默认手动），
 * 生成器作为{@link CloudtIdCreator}供{@link com.dradanex.boot.provider.IdFactory}使用
 */
@ConditionalOnBean(DataSource.class)
@AutoConfigureAfter(DataSourceAutoConfiguration.class)
@EnableConfigurationProperties({IdProperties.class, JdbcProperties.class})
@Import({SnowflakeConfig.class, UidConfig.class})
public class CloudtIdAutoConfiguration {

    /**
     * 定时刷新workerId的存活时间，关闭时释放workerId
     *
     * @param idCreator    ID生成器
     * @param idProperties 配置
     * @return 刷新器
     */
    @Bean
    public IdCreatorRefresher cloudtIdCreatorRefresher(CloudtIdCreator idCreator, IdProperties idProperties) {
        return new IdCreatorRefresher(idCreator, idProperties.getAlive());
    }

    /**
     * 每1/3存活时间刷新一次workerId
     */
    static class IdCreatorRefresher implements InitializingBean, DisposableBean {

        private static final Logger logger = CloudtBootLoggerFactory.REPO.getLogger(IdCreatorRefresher.class);

        private final CloudtIdCreator idCreator;
        private final Duration alive;
        private ScheduledExecutorService executor;

        IdCreatorRefresher(CloudtIdCreator idCreator, Duration alive) {
            this.idCreator = idCreator;
            this.alive = alive;
        }

        @Override
        public void afterPropertiesSet() {
            long period = Math.max(alive.toMillis() / 3, 1000L);
            executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("cloudt-id-refresh-", true));
            executor.scheduleWithFixedDelay(this::refresh, period, period, TimeUnit.MILLISECONDS);
        }

        private void refresh() {
            try {
                idCreator.refreshWorkerAssigner();
            } catch (RuntimeException e) {
                logger.error("刷新ID生成器workerId异常：", e);
            }
        }

        @Override
        public void destroy() {
            executor.shutdownNow();
            idCreator.destroy();
        }
    }
}
