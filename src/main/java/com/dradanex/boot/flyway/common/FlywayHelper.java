package com.dradanex.boot.flyway.common;

import com.dradanex.boot.common.CloudtBootLoggerFactory;

import java.util.Arrays;
import java.util.function.Supplier;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.output.MigrateResult;
import org.slf4j.Logger;

/**
 * 执行数据库迁移
 */
public class FlywayHelper {
    private static final Logger logger = CloudtBootLoggerFactory.DB_VERSION_FLYWAY.getLogger(FlywayHelper.class);

    /**
     * 执行迁移，同一时间只执行一个
     *
     * @param flywaySupplier Flyway
     * @return 迁移结果
     */
    public synchronized MigrateResult migrate(Supplier<Flyway> flywaySupplier) {
        Flyway flyway = flywaySupplier.get();
        String[] schemas = flyway.getConfiguration().getSchemas();
        logger.info("开始数据库迁移：{}", Arrays.toString(schemas));
        MigrateResult result = flyway.migrate();
        logger.info("数据库迁移完成：{}，执行脚本{}个，当前版本：{}", Arrays.toString(schemas), result.migrationsExecuted,
                result.targetSchemaVersion);
        return result;
    }
}
