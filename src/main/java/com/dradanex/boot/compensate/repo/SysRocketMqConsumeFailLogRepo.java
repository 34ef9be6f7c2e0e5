package com.dradanex.boot.compensate.repo;

import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeFailLogDO;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.querydsl.QuerydslPredicateExecutor;
import org.springframework.stereotype.Repository;

/**
 * RocketMQ 消费失败日志表(SysRocketMqConsumeFailLog) 数据访问层
 */
@Repository
public interface SysRocketMqConsumeFailLogRepo extends JpaRepository<SysRocketMqConsumeFailLogDO, Long>, QuerydslPredicateExecutor<SysRocketMqConsumeFailLogDO> {

}
