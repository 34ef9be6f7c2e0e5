package com.dradanex.boot.provider;

import cn.hutool.core.util.IdUtil;

import com.dradanex.boot.CloudtSpringContextHolder;

import java.io.Serializable;

import org.springframework.context.ApplicationContext;

/**
 * 主键ID工厂
 * <p>
 * 优先使用容器中的{@link CloudtIdCreator}（Snowflake、UidGenerator等）生成，未启用时使用本地雪花算法生成
 */
public class IdFactory {

    private static CloudtIdCreator idCreator;

    private IdFactory() {
    }

    /**
     * 生成ID
     *
     * @return ID
     */
    public static Serializable generate() {
        return generateLong();
    }

    /**
     * 生成Long类型ID
     *
     * @return ID
     */
    public static Long generateLong() {
        CloudtIdCreator creator = obtainIdCreator();
        return creator == null ? IdUtil.getSnowflakeNextId() : creator.create();
    }

    private static CloudtIdCreator obtainIdCreator() {
        if (idCreator == null) {
            ApplicationContext context = CloudtSpringContextHolder.getApplicationContext();
            if (context != null) {
                idCreator = context.getBeanProvider(CloudtIdCreator.class).getIfAvailable();
            }
        }
        return idCreator;
    }
}
