package com.dradanex.boot.data.support.id;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ReUtil;

import com.dradanex.boot.data.support.id.config.CloudtIdAutoConfiguration;
import com.dradanex.boot.data.support.id.config.GenType;
import com.dradanex.boot.data.support.id.provider.snowflake.SnowflakeProvider;
import com.dradanex.boot.data.support.id.provider.uidgenerator.UidGenerator;
import com.dradanex.boot.data.support.id.provider.uidgenerator.UidProvider;
import com.dradanex.boot.provider.CloudtIdCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * ID生成器：雪花算法、uid-generator，及手动、数据库（PostgreSQL）、Redis分配workerId
 */
class CloudtIdAutoConfigurationTest {

    private static final String APP = "id-test-" + IdUtil.fastSimpleUUID().substring(0, 8);
    private static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/cloudt";
    private static JdbcTemplate jdbc;
    private static LettuceConnectionFactory redisFactory;
    private static StringRedisTemplate redis;

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class,
                    RedisAutoConfiguration.class, CloudtIdAutoConfiguration.class))
            .withUserConfiguration(RedisConfig.class)
            .withPropertyValues("spring.application.name=" + APP, "spring.datasource.url=" + DB_URL,
                    "spring.datasource.username=cloudt", "spring.datasource.password=cloudt",
                    "spring.redis.host=127.0.0.1", "elitesland.id.cache-prefix=" + APP);

    @BeforeAll
    static void setUp() {
        var dataSource = new DriverManagerDataSource(DB_URL, "cloudt", "cloudt");
        new ResourceDatabasePopulator(new ClassPathResource("db/sys_id_generator.sql")).execute(dataSource);
        jdbc = new JdbcTemplate(dataSource);
        redisFactory = new LettuceConnectionFactory("127.0.0.1", 6379);
        redisFactory.afterPropertiesSet();
        redis = new StringRedisTemplate(redisFactory);
    }

    @AfterAll
    static void tearDown() {
        redisFactory.destroy();
    }

    @Test
    void snowflakeIdsAreUniqueAndIncreasingWithManualIds() {
        runner.withPropertyValues("elitesland.id.worker-id=3", "elitesland.id.data-center-id=5").run(context -> {
            CloudtIdCreator creator = context.getBean(CloudtIdCreator.class);
            assertThat(creator).isInstanceOf(SnowflakeProvider.class);
            List<List<Long>> ids = generate(creator, 8, 20_000);
            ids.forEach(one -> assertThat(one).isSorted());
            assertThat(ids.stream().flatMap(List::stream).distinct().count()).isEqualTo(160_000);
            assertThat(new Snowflake().getWorkerId(ids.get(0).get(0))).isEqualTo(3);
            assertThat(new Snowflake().getDataCenterId(ids.get(0).get(0))).isEqualTo(5);
        });
    }

    @Test
    void uidIdsAreUniqueAndCarryManualWorkerId() {
        runner.withPropertyValues("elitesland.id.gen-type=UID_GENERATOR", "elitesland.id.worker-id=7").run(context -> {
            CloudtIdCreator creator = context.getBean(CloudtIdCreator.class);
            assertThat(creator).isInstanceOf(UidProvider.class);
            // 多于RingBuffer大小（8192 << 3），须经多次填充
            List<List<Long>> ids = generate(creator, 8, 50_000);
            ids.forEach(one -> assertThat(one).isSorted());
            assertThat(ids.stream().flatMap(List::stream).distinct().count()).isEqualTo(400_000);
            assertThat(context.getBean(UidGenerator.class).parseUID(ids.get(3).get(0))).contains("\"workerId\":\"7\"");
        });
    }

    @Test
    void uidBitsMustSumTo63() {
        runner.withPropertyValues("elitesland.id.gen-type=UID_GENERATOR", "elitesland.id.uid.time-bits=31")
                .run(context -> assertThat(context).getFailure().hasRootCauseMessage(
                        "uid参数配置有误，timeBits + workerBits + seqBits = 63"));
    }

    @ParameterizedTest
    @EnumSource(GenType.class)
    void databaseAssignersTakeDistinctRowsAndReleaseThem(GenType genType) {
        var db = runner.withPropertyValues("elitesland.id.gen-type=" + genType, "elitesland.id.assigner-type=DATABASE");
        db.run(first -> db.run(second -> {
            assertThat(rows(genType)).hasSize(2).doesNotHaveDuplicates()
                    .containsExactlyInAnyOrder(assigned(first, genType), assigned(second, genType));
        }));
        assertThat(rows(genType)).isEmpty();
    }

    @ParameterizedTest
    @EnumSource(GenType.class)
    void redisAssignerKeepsKeyAliveAndReleasesIt(GenType genType) {
        runner.withPropertyValues("elitesland.id.gen-type=" + genType, "elitesland.id.assigner-type=REDIS",
                "elitesland.id.alive=3s").run(context -> {
            long[] ids = assigned(context, genType);
            String key = APP + ":worker_" + (genType == GenType.SNOWFLAKE ? ids[0] << 5 | ids[1] : ids[1]);
            assertThat(redis.keys(APP + ":*")).containsExactly(key);
            assertThat(redis.opsForValue().get(key)).startsWith(APP + "::");
            assertThat(redis.getExpire(key, TimeUnit.MILLISECONDS)).isBetween(1L, 3000L);
            // 存活时间过后仍在：每秒刷新
            Thread.sleep(4500);
            assertThat(redis.getExpire(key, TimeUnit.MILLISECONDS)).isPositive();
        });
        assertThat(redis.keys(APP + ":*")).isEmpty();
    }

    /**
     * 由生成的ID得出[数据中心ID, workerId]，uid-generator的数据中心ID为-1
     */
    private static long[] assigned(ApplicationContext context, GenType genType) {
        long id = context.getBean(CloudtIdCreator.class).create();
        if (genType == GenType.SNOWFLAKE) {
            return new long[]{new Snowflake().getDataCenterId(id), new Snowflake().getWorkerId(id)};
        }
        String parsed = context.getBean(UidGenerator.class).parseUID(id);
        return new long[]{-1, Long.parseLong(ReUtil.get("\"workerId\":\"(\\d+)\"", parsed, 1))};
    }

    private static List<long[]> rows(GenType genType) {
        return jdbc.query("select data_center_id, worker_id from sys_id_generator where gen_type = ? and data_center_name = ?",
                (rs, i) -> new long[]{rs.getLong(1), rs.getLong(2)}, genType.name(), APP);
    }

    private static List<List<Long>> generate(CloudtIdCreator creator, int threads, int each) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try {
            List<Future<List<Long>>> futures = new ArrayList<>();
            for (int t = 0; t < threads; t++) {
                futures.add(pool.submit(() -> {
                    List<Long> ids = new ArrayList<>(each);
                    for (int i = 0; i < each; i++) {
                        ids.add(creator.create());
                    }
                    return ids;
                }));
            }
            List<List<Long>> result = new ArrayList<>();
            for (Future<List<Long>> future : futures) {
                result.add(future.get(60, TimeUnit.SECONDS));
            }
            return result;
        } finally {
            pool.shutdownNow();
        }
    }

    static class RedisConfig {

        /**
         * 键值为字符串的redisTemplate（Boot的redisTemplate用JDK序列化键）
         */
        @Bean
        StringRedisTemplate redisTemplate(RedisConnectionFactory factory) {
            return new StringRedisTemplate(factory);
        }
    }
}
