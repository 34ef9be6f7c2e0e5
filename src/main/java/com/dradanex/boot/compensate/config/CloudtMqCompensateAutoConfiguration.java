package com.dradanex.boot.compensate.config;

import com.dradanex.boot.compensate.controller.SysRocketMqConsumeFailLogController;
import com.dradanex.boot.compensate.controller.SysRocketMqConsumeLogController;
import com.dradanex.boot.compensate.repo.SysRocketMqConsumeFailLogRepo;
import com.dradanex.boot.compensate.repo.SysRocketMqConsumeFailLogRepoProc;
import com.dradanex.boot.compensate.service.SysRocketMqConsumeFailLogService;
import com.dradanex.boot.compensate.service.SysRocketMqConsumeLogService;
import com.dradanex.boot.compensate.service.impl.SysRocketMqConsumeFailLogServiceImpl;
import com.dradanex.boot.compensate.service.impl.SysRocketMqConsumeLogServiceImpl;
import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeFailLogDO;
import com.dradanex.boot.mq.compensate.utils.MQConsumeUtils;

import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

/**
 * 架构补偿机制：RocketMQ消费记录、消费失败记录（及手动重发）的接口与服务
 * <p>
 * 实体与Repository所在的包加入自动配置的包，由Spring Boot的JPA配置扫描（须在读取自动配置的包之前，故排在最前）；需要表 sys_rocket_mq_consume_log、
 * sys_rocket_mq_consume_fail_log（见 classpath:db/sys_rocket_mq_consume_log.sql）。
 */
@ConditionalOnClass(RocketMQTemplate.class)
@ConditionalOnProperty(prefix = "elitesland.mq", name = "enabled", havingValue = "true", matchIfMissing = true)
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@AutoConfigurationPackage(basePackageClasses = {SysRocketMqConsumeFailLogDO.class, SysRocketMqConsumeFailLogRepo.class})
@Import(CompensateSwaggerConfig.class)
public class CloudtMqCompensateAutoConfiguration {

    @Bean
    public SysRocketMqConsumeFailLogRepoProc sysRocketMqConsumeFailLogRepoProc() {
        return new SysRocketMqConsumeFailLogRepoProc();
    }

    @Bean
    public SysRocketMqConsumeFailLogService sysRocketMqConsumeFailLogService() {
        return new SysRocketMqConsumeFailLogServiceImpl();
    }

    @Bean
    public SysRocketMqConsumeLogService sysRocketMqConsumeLogService() {
        return new SysRocketMqConsumeLogServiceImpl();
    }

    @Bean
    public MQConsumeUtils mqConsumeUtils(SysRocketMqConsumeLogService sysRocketMqConsumeLogService) {
        return new MQConsumeUtils(sysRocketMqConsumeLogService);
    }

    @Bean
    public SysRocketMqConsumeFailLogController sysRocketMqConsumeFailLogController() {
        return new SysRocketMqConsumeFailLogController();
    }

    @Bean
    public SysRocketMqConsumeLogController sysRocketMqConsumeLogController() {
        return new SysRocketMqConsumeLogController();
    }
}
