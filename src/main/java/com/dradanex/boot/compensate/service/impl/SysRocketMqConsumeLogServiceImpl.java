package com.dradanex.boot.compensate.service.impl;

import com.dradanex.boot.compensate.repo.SysRocketMqConsumeLogRepo;
import com.dradanex.boot.compensate.service.SysRocketMqConsumeLogService;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.boot.mq.compensate.convert.SysRocketMqConsumeLogConvert;
import com.dradanex.boot.mq.compensate.model.entity.QSysRocketMqConsumeLogDO;
import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeLogDO;
import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeLogVO;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogQueryParam;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.PagingVO;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Predicate;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.annotation.Transactional;

/**
 * RocketMQ消费成功日志表 Service
 */
public class SysRocketMqConsumeLogServiceImpl implements SysRocketMqConsumeLogService {

    private static final QSysRocketMqConsumeLogDO QDO = QSysRocketMqConsumeLogDO.sysRocketMqConsumeLogDO;

    @Autowired
    private SysRocketMqConsumeLogRepo sysRocketMqConsumeLogRepo;

    @Override
    public PagingVO<SysRocketMqConsumeLogVO> search(SysRocketMqConsumeLogQueryParam param) {
        Page<SysRocketMqConsumeLogDO> ret = sysRocketMqConsumeLogRepo.findAll(where(param), param.getPageRequest());
        List<SysRocketMqConsumeLogVO> vos = ret.getContent().stream().map(SysRocketMqConsumeLogConvert.INSTANCE::doToVO).collect(Collectors.toList());
        return PagingVO.<SysRocketMqConsumeLogVO>builder().total(ret.getTotalElements()).records(vos).build();
    }

    @Override
    public Optional<SysRocketMqConsumeLogVO> findCodeOne(String itemCode) {
        return sysRocketMqConsumeLogRepo.findAll(QDO.consumerKey.eq(itemCode), PageRequest.of(0, 1)).stream().findFirst()
                .map(SysRocketMqConsumeLogConvert.INSTANCE::doToVO);
    }

    @Override
    public Optional<SysRocketMqConsumeLogVO> findIdOne(Long id) {
        return sysRocketMqConsumeLogRepo.findById(id).map(SysRocketMqConsumeLogConvert.INSTANCE::doToVO);
    }

    @Override
    public List<SysRocketMqConsumeLogVO> findIdBatch(List<Long> idList) {
        return sysRocketMqConsumeLogRepo.findAllById(idList).stream().map(SysRocketMqConsumeLogConvert.INSTANCE::doToVO).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public Long createOne(SysRocketMqConsumeLogCreateParam param) {
        SysRocketMqConsumeLogDO sysRocketMqConsumeLogDO = SysRocketMqConsumeLogConvert.INSTANCE.creatParamToDo(param);
        return sysRocketMqConsumeLogRepo.save(sysRocketMqConsumeLogDO).getId();
    }

    @Override
    @Transactional
    public List<Long> createBatch(List<SysRocketMqConsumeLogCreateParam> list) {
        List<SysRocketMqConsumeLogDO> dos = list.stream().map(SysRocketMqConsumeLogConvert.INSTANCE::creatParamToDo).collect(Collectors.toList());
        return sysRocketMqConsumeLogRepo.saveAll(dos).stream().map(BaseModel::getId).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void deleteOne(Long id) {
        sysRocketMqConsumeLogRepo.deleteById(id);
    }

    @Override
    @Transactional
    public void deleteBatch(List<Long> idList) {
        idList.forEach(id -> sysRocketMqConsumeLogRepo.deleteById(id));
    }

    @Override
    @Transactional
    public void updateDeleteFlag(Long id) {
        SysRocketMqConsumeLogDO logDO = sysRocketMqConsumeLogRepo.findById(id)
                .orElseThrow(() -> new BusinessException(ApiCode.FAIL, "修改失败，数据不存在" + id));
        logDO.setDeleteFlag(1);
        sysRocketMqConsumeLogRepo.save(logDO);
    }

    /**
     * 查询条件：按参数中不为空的字段过滤
     */
    private Predicate where(SysRocketMqConsumeLogQueryParam param) {
        Predicate predicate = QDO.isNotNull();
        predicate = and(predicate, param.getId() == null ? null : QDO.id.eq(param.getId()));
        predicate = and(predicate, param.getConsumerKey() == null ? null : QDO.consumerKey.eq(param.getConsumerKey()));
        predicate = and(predicate, param.getConsumerTopic() == null ? null : QDO.consumerTopic.eq(param.getConsumerTopic()));
        predicate = and(predicate, param.getConsumerGroup() == null ? null : QDO.consumerGroup.eq(param.getConsumerGroup()));
        predicate = and(predicate, param.getMessageId() == null ? null : QDO.messageId.eq(param.getMessageId()));
        predicate = and(predicate, param.getIsSuccess() == null ? null : QDO.isSuccess.eq(param.getIsSuccess()));
        return predicate;
    }

    private static Predicate and(Predicate predicate, Predicate other) {
        return other == null ? predicate : ExpressionUtils.and(predicate, other);
    }
}
