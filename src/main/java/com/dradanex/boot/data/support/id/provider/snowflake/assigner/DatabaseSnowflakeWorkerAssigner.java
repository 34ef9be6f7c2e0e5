package com.dradanex.boot.data.support.id.provider.snowflake.assigner;

import cn.hutool.core.util.IdUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.id.config.GenType;
import com.dradanex.boot.data.support.id.config.IdProperties;

import java.time.LocalDateTime;
import java.util.HashSet;

import org.slf4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <p>Description: 基于Database（表sys_id_generator）的雪花算法workerId分配器</p>
 */
public class DatabaseSnowflakeWorkerAssigner extends AbstractSnowflakeWorkerAssigner {

    private final static Logger logger = CloudtBootLoggerFactory.REPO.getLogger(DatabaseSnowflakeWorkerAssigner.class);

    private static final String GEN_TYPE = GenType.SNOWFLAKE.name();
    private static final String SQL_INSERT = "insert into sys_id_generator(id, gen_type, data_center_name, data_center_id, worker_id, instance_ip, create_time, modify_time) values (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_QUERY_WORKER_ID = "select data_center_id, worker_id from sys_id_generator where gen_type = ?";
    private static final String SQL_REFRESH = "update sys_id_generator set modify_time = ? where gen_type = ? and data_center_id = ? and worker_id = ?";
    private static final String SQL_DELETE_EXPIRE = "delete from sys_id_generator where gen_type = ? and modify_time < ?";
    private static final String SQL_DESTROY = "delete from sys_id_generator where gen_type = ? and data_center_id = ? and worker_id = ?";

    private final IdProperties idProperties;
    private final JdbcTemplate jdbcTemplate;

    public DatabaseSnowflakeWorkerAssigner(String dataCenterName, IdProperties idProperties, JdbcTemplate jdbcTemplate) {
        this.idProperties = idProperties;
        this.jdbcTemplate = jdbcTemplate;
        String ip = super.getIp();
        var used = new HashSet<>(jdbcTemplate.query(SQL_QUERY_WORKER_ID,
                (rs, i) -> noOf(rs.getLong(1), rs.getLong(2)), GEN_TYPE));
        this.no = super.assign(used, candidate -> {
            final LocalDateTime now = LocalDateTime.now();
            try {
                jdbcTemplate.update(SQL_INSERT, IdUtil.fastSimpleUUID(), GEN_TYPE, dataCenterName,
                        dataCenterIdOf(candidate), workerIdOf(candidate), ip, now, now);
                return true;
            } catch (DuplicateKeyException e) {
                // 其它实例同时占用了该workerId
                return false;
            }
        });
        logger.info("雪花算法workerId分配：dataCenterId={}, workerId={}", getDataCenterId(), getWorkerId());
    }

    @Override
    public void refreshAlive() {
        final LocalDateTime now = LocalDateTime.now();
        try {
            jdbcTemplate.update(SQL_REFRESH, now, GEN_TYPE, getDataCenterId(), getWorkerId());
            jdbcTemplate.update(SQL_DELETE_EXPIRE, GEN_TYPE, now.minus(idProperties.getAlive()));
        } catch (DataAccessException e) {
            logger.error("刷新雪花算法workerId异常：", e);
        }
    }

    @Override
    public void destroy() {
        try {
            jdbcTemplate.update(SQL_DESTROY, GEN_TYPE, getDataCenterId(), getWorkerId());
        } catch (DataAccessException e) {
            logger.error("销毁雪花算法workerId异常：", e);
        }
    }
}
