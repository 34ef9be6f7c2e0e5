/*
 * Reserves a UID-generator worker id by inserting a row into sys_id_generator under the fixed data
 * center id -1. assignWorkerId picks a random id below maxWorkerId that the table does not yet
 * list, inserts it and keeps it in workerId. refreshAlive and destroy then match that same (data
 * center, worker) pair. They must run after assignWorkerId, because until then workerId is 0.
 * refreshAlive also removes every row in the table whose modify_time has fallen outside the alive
 * window, whichever instance wrote it.
 */
package com.dradanex.boot.data.support.id.provider.uidgenerator.worker;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.data.support.id.config.GenType;
import com.dradanex.boot.data.support.id.config.IdProperties;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * <p>Title: DatabaseWorkerIdAssigner</p>
 * <p>Description: 基于Database的UID WorkerIdAssigner实现</p>
 */
public class DatabaseWorkerIdAssigner extends AbstractWorkerIdAssigner {

    private final static Logger logger = CloudtBootLoggerFactory.REPO.getLogger(DatabaseWorkerIdAssigner.class);

    private static final String SQL_INSERT = "insert into sys_id_generator(id, gen_type, data_center_name, data_center_id, worker_id, instance_ip, create_time, modify_time) values (?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Has no where clause, so every row's worker id counts as taken, whatever its gen type or data
     * center.
     */
    private static final String SQL_QUERY_WORKER_ID = "select worker_id from sys_id_generator ";
    private static final String SQL_REFRESH = "update sys_id_generator set modify_time = ? where data_center_id = ? and worker_id = ?";
    private static final String SQL_DELETE_EXPIRE = "delete from sys_id_generator where modify_time < ?";
    private static final String SQL_DESTROY = "delete from sys_id_generator where data_center_id = ? and worker_id = ?";

    private static final int MAX_RETRY_TIMES = 100;
    private static final int DATA_CENTER_ID = -1;

    private final IdProperties idProperties;
    private final JdbcTemplate jdbcTemplate;
    private final String dataCenterName;

    /**
     * 0 until assignWorkerId stores the inserted id.
     */
    private long workerId;

    public DatabaseWorkerIdAssigner(IdProperties idProperties, JdbcTemplate jdbcTemplate, String dataCenterName) {
        this.idProperties = idProperties;
        this.jdbcTemplate = jdbcTemplate;
        this.dataCenterName = dataCenterName;
    }

    @Override
    public void refreshAlive() {
        final LocalDateTime now = LocalDateTime.now();
        // The own row is refreshed before the expiry delete, so this call never removes it. For
        // example, with a 30s alive window, rows last touched more than 30s ago are deleted.
        // Database errors are only logged, so one missed heartbeat does not propagate.
        try {
            // 1.刷新alive
            jdbcTemplate.update(SQL_REFRESH, now, DATA_CENTER_ID, workerId);
            // 2.删除过期记录
            jdbcTemplate.update(SQL_DELETE_EXPIRE, now.minus(idProperties.getAlive()));
        } catch (DataAccessException e) {
            logger.error("刷新UID workerIdAssigner异常：", e);
        }
    }

    @Override
    public void destroy() {
        // Any failure is swallowed, so shutdown continues even if the row cannot be deleted.
        try {
            jdbcTemplate.update(SQL_DESTROY, DATA_CENTER_ID, workerId);
        } catch (Exception ignore) {
        }
    }

    @Override
    public long assignWorkerId() {
        long id = this.generateWorkerId();
        workerId = id;
        return id;
    }

    private long generateWorkerId() {
        long max = super.maxWorkerId(idProperties);
        // 随机获取，可能已经存过
        List<Long> existsWorkerIds = jdbcTemplate.queryForList(SQL_QUERY_WORKER_ID, Long.class);
        // Only failed inserts increment this counter. Skipping a candidate already listed in the
        // snapshot does not.
        int retryTimes = 0;
        String ip = super.getIp();
        while (true) {
            // Yields a value from 0 to max-1.
            long candidateId = RandomUtil.randomLong(max);
            // The list is a snapshot read once before the loop. Ids inserted by other instances
            // afterwards are not seen here and can only surface as a failed insert.
            if (existsWorkerIds.contains(candidateId)) {
                // Stops the loop once every slot is taken. For example, with max 4 and distinct
                // in-range rows {0,1,2,3}, the count is 4 and no id remains. Nulls and
                // out-of-range ids are ignored.
                if (existsWorkerIds.stream().filter(w -> w != null && w >= 0 && w < max).distinct().count() >= max) {
                    throw new IllegalStateException("无可用的WorkerId");
                }
                continue;
            }
            final LocalDateTime now = LocalDateTime.now();

            try {
                jdbcTemplate.update(SQL_INSERT, IdUtil.fastSimpleUUID(), GenType.UID_GENERATOR.name(), dataCenterName, DATA_CENTER_ID,
                        candidateId, ip, now, now);
                return candidateId;
            } catch (DataAccessException dae) {
                // The 100th failed insert aborts and wraps the last DataAccessException. Earlier
                // failures just draw another random candidate.
                if (++retryTimes >= MAX_RETRY_TIMES) {
                    logger.warn("尝试使用WorkerId第{}次", retryTimes);
                    throw new IllegalStateException("分配WorkerId失败", dae);
                }
            }
        }
    }
}
