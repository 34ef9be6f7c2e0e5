/*
 * Claims a worker id by inserting a row into sys_id_generator and keeps the claim alive through
 * that row. assignWorkerId draws random candidates and skips ids already in the table. It keeps
 * the first id whose insert succeeds in workerId, and refreshAlive and destroy then act on the row
 * matching that id. Each refresh also deletes rows older than the alive period, so ids held by
 * instances that stopped refreshing become free again.
 */
package com.dradanex.boot.jpa.support.id.provider.uidgenerator.worker;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;

import com.dradanex.boot.jpa.support.id.config.GenType;
import com.dradanex.boot.jpa.support.id.config.IdProperties;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * WorkerId有基于数据库获取的分配器<br>
 *
 */
public class DatabaseWorkerIdAssigner extends AbstractWorkerIdAssigner {
    private static final Logger log = LogManager.getLogger(DatabaseWorkerIdAssigner.class);

    /**
     * 插入SQL
     */
    private static final String SQL_INSERT = "insert into sys_id_generator(id, gen_type, data_center_name, data_center_id, worker_id, instance_ip, create_time, modify_time) value (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * 查询WorkerId的SQL
     */
    private static final String SQL_QUERY_WORKER_ID = "select worker_id from sys_id_generator ";

    /**
     * 刷新SQL
     */
    private static final String SQL_REFRESH = "update sys_id_generator set modify_time = ? where data_center_id = ? and worker_id = ?";

    /**
     * 删除过期的
     */
    private static final String SQL_DELETE_EXPIRE = "delete from sys_id_generator where modify_time < ?";

    /**
     * 销毁实例
     */
    private static final String SQL_DESTROY = "delete from sys_id_generator where data_center_id = ? and worker_id = ?";

    /**
     * 随机次数
     */
    private static final int RETRY_FACTORY = 100;
    /**
     * 数据中心ID
     */
    private static final int DATA_CENTER_ID = -1;

    private final IdProperties idProperties;
    private final JdbcTemplate jdbcTemplate;
    private final String dataCenterName;
    // 当前的workid
    private long workerId;

    public DatabaseWorkerIdAssigner(IdProperties idProperties, JdbcTemplate jdbcTemplate, String dataCenterName) {
        this.idProperties = idProperties;
        this.jdbcTemplate = jdbcTemplate;
        this.dataCenterName = dataCenterName;
    }

    @Override
    public void refreshAlive() {
        LocalDateTime now = LocalDateTime.now();
        try {
            // assignWorkerId must run first, because workerId starts at 0. The fixed
            // DATA_CENTER_ID matches the value written on insert, so the where clause finds this
            // instance's row.
            jdbcTemplate.update(SQL_REFRESH, now, DATA_CENTER_ID, workerId);
            // toMinutes truncates, so an alive of 90 seconds becomes 1 minute. With 5 minutes,
            // every row not refreshed since now minus 5 minutes is removed, other instances' rows
            // included.
            jdbcTemplate.update(SQL_DELETE_EXPIRE, now.minusMinutes(idProperties.getAlive().toMinutes()));
        } catch (DataAccessException e) {
            log.error("刷新UID workerIdAssigner异常：", e);
        }
    }

    @Override
    public void destroy() {
        try {
            // Failures are swallowed. A row left behind can still be removed by the expiry delete
            // in refreshAlive.
            jdbcTemplate.update(SQL_DESTROY, DATA_CENTER_ID, workerId);
        } catch (Exception ignoreException) {
            //ignore
        }
    }

    /**
     * 返回workerId
     */
    @Override
    public long assignWorkerId() {
        long id = generateWorkerId();
        // Stored so that refreshAlive and destroy target the row that was just inserted.
        workerId = id;
        return id;
    }

    /**
     * @return WorkerId.
     */
    private long generateWorkerId() {
        // 最大ID
        final long max = super.maxWorkerId(idProperties);
        // 已有的workId
        final List<Long> existsWorkerIds = jdbcTemplate.queryForList(SQL_QUERY_WORKER_ID, Long.class);
        // 随机重试次数
        int retryTimes = 0;
        // IP设置
        final String ip = super.getIp();
        for (; ; ) {
            // 随机新的WorkerId
            long temp = RandomUtil.randomLong(max);
            // The list is read once before the loop and covers every row, whatever its data
            // center. Candidates found in it are skipped and do not count toward the retry limit.
            if (existsWorkerIds.contains(temp)) {
                continue;
            }
            // 当前时间
            LocalDateTime now = LocalDateTime.now();
            try {
                // The insert is the real claim, and each row gets a fresh UUID as its id. A
                // DataAccessException counts as one failed attempt.
                jdbcTemplate.update(SQL_INSERT, IdUtil.fastSimpleUUID(), GenType.UID_GENERATOR.name(), dataCenterName
                        , DATA_CENTER_ID, temp, ip, now, now);
                return temp;
            } catch (DataAccessException e) {
                retryTimes++;
                // On the 100th failed insert the method gives up with an IllegalStateException
                // that carries the last cause.
                if (retryTimes >= RETRY_FACTORY) {
                    log.warn("尝试使用WorkerId第{}次", retryTimes);
                    throw new IllegalStateException("分配WorkerId失败，已尝试" + retryTimes + "次", e);
                }
            }
        }
    }
}
