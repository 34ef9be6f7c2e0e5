package com.dradanex.boot.compensate.repo;

import com.dradanex.boot.compensate.convert.SysRocketMqConsumeFailLogConvert;
import com.dradanex.boot.jpa.common.BaseRepoProc;
import com.dradanex.boot.mq.compensate.model.entity.QSysRocketMqConsumeFailLogDO;
import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeFailLogDO;
import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeFailLogVO;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeFailLogQueryParam;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.MappingProjection;
import com.querydsl.core.types.Predicate;
import com.querydsl.jpa.impl.JPAQuery;

/**
 * RocketMQ消费失败日志表的查询处理
 */
public class SysRocketMqConsumeFailLogRepoProc extends BaseRepoProc<SysRocketMqConsumeFailLogDO> {

    private static final QSysRocketMqConsumeFailLogDO QDO = QSysRocketMqConsumeFailLogDO.sysRocketMqConsumeFailLogDO;

    public SysRocketMqConsumeFailLogRepoProc() {
        super(QDO);
    }

    /**
     * 查询条件：按参数中不为空的字段过滤（consumerTag是重发消息时的tag，不作条件）
     *
     * @param param 查询参数
     * @return 查询条件
     */
    public Predicate where(SysRocketMqConsumeFailLogQueryParam param) {
        Predicate predicate = QDO.isNotNull();
        if (param == null) {
            return predicate;
        }
        predicate = and(predicate, param.getId() == null ? null : QDO.id.eq(param.getId()));
        predicate = and(predicate, param.getTypeId() == null ? null : QDO.typeId.eq(param.getTypeId()));
        predicate = and(predicate, param.getAlreadyDeal() == null ? null : QDO.alreadyDeal.eq(param.getAlreadyDeal()));
        predicate = and(predicate, param.getConsumerKey() == null ? null : QDO.consumerKey.eq(param.getConsumerKey()));
        predicate = and(predicate, param.getConsumerGroup() == null ? null : QDO.consumerGroup.eq(param.getConsumerGroup()));
        predicate = and(predicate, param.getConsumerTopic() == null ? null : QDO.consumerTopic.eq(param.getConsumerTopic()));
        predicate = and(predicate, param.getMessageUuid() == null ? null : QDO.messageUuid.eq(param.getMessageUuid()));
        return predicate;
    }

    /**
     * 查询VO
     *
     * @param param 查询参数，为空时不加条件
     * @return 查询
     */
    public JPAQuery<SysRocketMqConsumeFailLogVO> select(SysRocketMqConsumeFailLogQueryParam param) {
        JPAQuery<SysRocketMqConsumeFailLogVO> query = jpaQueryFactory.select(new MappingProjection<>(SysRocketMqConsumeFailLogVO.class, QDO) {
            @Override
            protected SysRocketMqConsumeFailLogVO map(Tuple row) {
                return SysRocketMqConsumeFailLogConvert.INSTANCE.doToVO(row.get(QDO));
            }
        }).from(QDO);
        return param == null ? query : query.where(where(param));
    }

    private static Predicate and(Predicate predicate, Predicate other) {
        return other == null ? predicate : ExpressionUtils.and(predicate, other);
    }
}
