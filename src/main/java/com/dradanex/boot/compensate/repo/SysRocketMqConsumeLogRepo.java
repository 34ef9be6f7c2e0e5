package com.dradanex.boot.compensate.repo;

import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeLogDO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

/**
 * RocketMQ 消费成功日志表(SysRocketMqConsumeLog) 数据访问层
 */
@Repository
public interface SysRocketMqConsumeLogRepo extends JpaRepository<SysRocketMqConsumeLogDO, Long>, QuerydslPredicateExecutor<SysRocketMqConsumeLogDO> {

}
