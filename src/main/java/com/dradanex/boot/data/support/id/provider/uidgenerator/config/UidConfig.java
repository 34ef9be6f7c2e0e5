/*
 * Spring configuration for the uid-generator ID scheme, active only when elitesland.id.gen-type is
 * UID_GENERATOR. It builds a CachedUidGenerator from the bit layout in IdProperties and wraps it
 * in a UidProvider. It picks exactly one WorkerIdAssigner bean by elitesland.id.assigner-type:
 * MANUAL is the default, DATABASE uses JDBC, and REDIS comes from the imported nested
 * configuration. Every one of these beans receives the same assigner. Once properties are set, it
 * logs the lifetime, throughput and worker capacity that the configured bits allow.
 */
package com.dradanex.boot.data.support.id.provider.uidgenerator.config;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.id.config.IdProperties;
import com.dradanex.boot.data.support.id.provider.uidgenerator.UidGenerator;
import com.dradanex.boot.data.support.id.provider.uidgenerator.UidProvider;
import com.dradanex.boot.data.support.id.provider.uidgenerator.impl.CachedUidGenerator;
import com.dradanex.boot.data.support.id.provider.uidgenerator.worker.DatabaseWorkerIdAssigner;
import com.dradanex.boot.data.support.id.provider.uidgenerator.worker.ManualWorkerIdAssigner;
import com.dradanex.boot.data.support.id.provider.uidgenerator.worker.RedisWorkerIdAssigner;
import com.dradanex.boot.data.support.id.provider.uidgenerator.worker.WorkerIdAssigner;
import com.dradanex.boot.data.support.id.util.IdTool;
import com.dradanex.cloudt.context.util.DatetimeUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.JdbcProperties;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;

/**
 * <p>Title: UidConfig</p>
 * <p>Description: UidGenerator配置类</p>
 */
@ConditionalOnProperty(prefix = "elitesland.id", name = "gen-type", havingValue = "UID_GENERATOR")
@Import(UidConfig.RedisSupportConfig.class)
public class UidConfig implements EnvironmentAware, InitializingBean {

    private final static Logger logger = CloudtBootLoggerFactory.REPO.getLogger(UidConfig.class);

    /**
     * Falls back to "unknown" when spring.application.name is not set; the database assigner uses
     * it to identify this service.
     */
    @Value("${spring.application.name:#{'unknown'}}")
    private String dataCenterName;

    private final IdProperties idProperties;
    private final DataSource dataSource;

    /**
     * Spring fills this in through setEnvironment before bean methods run;
     * workerIdAssignerDatabase needs it to build its JdbcTemplate.
     */
    private Environment environment;

    public UidConfig(IdProperties idProperties, DataSource dataSource) {
        this.idProperties = idProperties;
        this.dataSource = dataSource;
    }

    @Override
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once at startup; if epochStr is not a valid date, the parse exception propagates
        // and context startup fails.
        this.logGeneratorInfo();
    }

    @Bean
    public UidProvider uidProvider(UidGenerator uidGenerator, WorkerIdAssigner workerIdAssigner) {
        return new UidProvider(uidGenerator, workerIdAssigner);
    }

    @Bean
    public CachedUidGenerator cachedUidGenerator(WorkerIdAssigner workerIdAssigner) {
        CachedUidGenerator cachedUidGenerator = new CachedUidGenerator();
        UidProperties properties = idProperties.getUid();
        int total = properties.getTimeBits() + properties.getWorkerBits() + properties.getSeqBits();
        // The three widths must add up to exactly 63. For example, 28 + 22 + 13 passes, but 29 +
        // 22 + 13 = 64 throws IllegalArgumentException and bean creation fails.
        Assert.isTrue(total == 63, "uid参数配置有误，timeBits + workerBits + seqBits = 63");
        cachedUidGenerator.setTimeBits(properties.getTimeBits());
        cachedUidGenerator.setWorkerBits(properties.getWorkerBits());
        cachedUidGenerator.setSeqBits(properties.getSeqBits());
        cachedUidGenerator.setBoostPower(properties.getBoostPower());
        cachedUidGenerator.setPaddingFactor(properties.getPaddingFactor());
        cachedUidGenerator.setEpochStr(properties.getEpochStr());
        // The generator gets its worker id from whichever assigner bean the assigner-type property
        // selected.
        cachedUidGenerator.setWorkerIdAssigner(workerIdAssigner);
        return cachedUidGenerator;
    }

    @Bean
    @ConditionalOnProperty(prefix = "elitesland.id", name = "assigner-type", havingValue = "MANUAL", matchIfMissing = true)
    public WorkerIdAssigner workerIdAssignerManual() {
        return new ManualWorkerIdAssigner(idProperties);
    }

    @Bean
    @ConditionalOnProperty(prefix = "elitesland.id", name = "assigner-type", havingValue = "DATABASE")
    public WorkerIdAssigner workerIdAssignerDatabase(JdbcProperties properties) {
        // The JdbcTemplate is derived from the environment, the injected DataSource, the id
        // settings and Spring's JDBC properties, so it can differ from the application's default
        // template.
        JdbcTemplate jdbcTemplate = IdTool.buildJdbcTemplate(environment, dataSource, idProperties, properties);
        return new DatabaseWorkerIdAssigner(idProperties, jdbcTemplate, dataCenterName);
    }

    private void logGeneratorInfo() {
        DateTimeFormatter formatter = DatetimeUtil.FORMATTER_DATE;
        // 时间范围
        UidProperties prop = idProperties.getUid();
        // The epoch starts at midnight of the configured date, which is parsed with the shared
        // date formatter.
        LocalDateTime epochStart = LocalDateTime.of(LocalDate.parse(prop.getEpochStr(), formatter), LocalTime.MIN);
        // The usable span is 2^timeBits seconds. For example, with 28 bits that is 268,435,456 s,
        // about 3,106 days, and the integer division by 365 logs 8 years.
        LocalDateTime epochEnd = epochStart.plus(Duration.ofSeconds(1L << prop.getTimeBits()));
        long years = Duration.between(epochStart, epochEnd).toDays() / 365L;
        // 集群并发
        long qps = (1L << prop.getSeqBits());
        // Each boostPower step doubles the figure. For example, a power of 3 turns 8,192 into
        // 65,536, logged as 6.5536 because the unit is ten thousand.
        qps <<= prop.getBoostPower();
        // 服务规模
        long workers = 1L << prop.getWorkerBits();
        logger.info("ID生成器【uid-generator】准备中，可使用年限{}年，从{}至{}，并发量支持{}万每秒，支持的服务数量{}万",
                years, epochStart.format(formatter), epochEnd.format(formatter),
                qps / 10000.0, workers / 10000.0);
    }

    @Configuration
    @ConditionalOnClass(RedisTemplate.class)
    static class RedisSupportConfig {

        /**
         * Injected separately from the outer class's field because this configuration is its own
         * bean.
         */
        @Value("${spring.application.name:#{'unknown'}}")
        private String dataCenterName;
        private final IdProperties idProperties;

        public RedisSupportConfig(IdProperties idProperties) {
            this.idProperties = idProperties;
        }

        @Bean
        @ConditionalOnProperty(prefix = "elitesland.id", name = "assigner-type", havingValue = "REDIS")
        public WorkerIdAssigner workerIdAssignerRedis(RedisTemplate redisTemplate) {
            return new RedisWorkerIdAssigner(idProperties, redisTemplate, dataCenterName);
        }
    }
}
