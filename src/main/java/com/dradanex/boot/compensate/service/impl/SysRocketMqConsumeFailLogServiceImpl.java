/*
 * Service for stored RocketMQ consumption-failure records. It supports paged and key- or id-based
 * lookups, creation, hard deletion and soft deletion, and can resend stored message bodies.
 * Queries go through the JPA/Querydsl repository, with filter predicates and projections supplied
 * by the companion RepoProc. Search and resend share the same where(param) filter. Before a body
 * is shown or resent, it is decoded from bytes to a UTF-8 string. A successful synchronous resend
 * marks the record with the delete flag through updateDeleteFlag, so it drops out of later
 * searches that filter on that flag.
 */
package com.dradanex.boot.compensate.service.impl;

import cn.hutool.core.lang.Assert;

import com.dradanex.boot.compensate.convert.SysRocketMqConsumeFailLogConvert;
import com.dradanex.boot.mq.compensate.model.entity.QSysRocketMqConsumeFailLogDO;
import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeFailLogDO;
import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeFailLogVO;
import com.dradanex.boot.compensate.param.SysRocketMqConsumeFailLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeFailLogQueryParam;
import com.dradanex.boot.compensate.repo.SysRocketMqConsumeFailLogRepo;
import com.dradanex.boot.compensate.repo.SysRocketMqConsumeFailLogRepoProc;
import com.dradanex.boot.compensate.service.SysRocketMqConsumeFailLogService;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.model.entity.BaseModel;
import com.dradanex.cloudt.common.annotation.SysCodeProc;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.PagingVO;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Predicate;
import com.querydsl.jpa.impl.JPAQuery;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.spring.core.RocketMQTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.transaction.annotation.Transactional;

/**
 * RocketMQ消费失败日志表 Service
 *
 */
public class SysRocketMqConsumeFailLogServiceImpl implements SysRocketMqConsumeFailLogService {

    @Autowired
    private SysRocketMqConsumeFailLogRepo sysRocketMqConsumeFailLogRepo;
    /**
     * Builds the Querydsl predicate from a query param and the VO projection query used by
     * findCodeOne.
     */
    @Autowired
    private SysRocketMqConsumeFailLogRepoProc sysRocketMqConsumeFailLogRepoProc;


    /**
     * Used only by sendFailMessage.
     */
    @Autowired
    private RocketMQTemplate rocketMQTemplate;


    @Override
    @SysCodeProc
    public PagingVO<SysRocketMqConsumeFailLogVO> search(SysRocketMqConsumeFailLogQueryParam param) {
        // The page and size come from the param, and the total is the full match count, not the
        // size of this page.
        Page<SysRocketMqConsumeFailLogDO> ret = sysRocketMqConsumeFailLogRepo.findAll(sysRocketMqConsumeFailLogRepoProc.where(param), param.getPageRequest());
        List<SysRocketMqConsumeFailLogVO> vos = ret.getContent().stream().map(SysRocketMqConsumeFailLogConvert.INSTANCE::doToVO).collect(Collectors.toList());
        // Fills the readable body only where raw bytes exist; for example, the bytes of "abc"
        // become "abc".
        vos.stream().filter(v -> v.getConsumerBoby() != null).forEach(v ->v.setConsumerBobyString(byteToString(v.getConsumerBoby())));
        return PagingVO.<SysRocketMqConsumeFailLogVO>builder().total(ret.getTotalElements()).records(vos).build();
    }

    @Override
    @SysCodeProc
    public Optional<SysRocketMqConsumeFailLogVO> findCodeOne(String itemCode) {
        // Querydsl fetchOne returns null when no row matches, which becomes an empty Optional, and
        // throws if more than one row shares the key.
        JPAQuery<SysRocketMqConsumeFailLogVO> jpaQuery = sysRocketMqConsumeFailLogRepoProc.select(null);
        QSysRocketMqConsumeFailLogDO jpaQDo = QSysRocketMqConsumeFailLogDO.sysRocketMqConsumeFailLogDO;
        SysRocketMqConsumeFailLogVO vo = jpaQuery.where(jpaQDo.consumerKey.eq(itemCode)).fetchOne();
        return Optional.ofNullable(vo);
    }

    @Override
    @SysCodeProc
    public Optional<SysRocketMqConsumeFailLogVO> findIdOne(Long id) {
        return sysRocketMqConsumeFailLogRepo.findById(id).map(SysRocketMqConsumeFailLogConvert.INSTANCE::doToVO);
    }

    @Override
    @SysCodeProc
    public List<SysRocketMqConsumeFailLogVO> findIdBatch(List<Long> idList) {
        // Ids with no row are skipped, so the result can be shorter than idList.
        return sysRocketMqConsumeFailLogRepo.findAllById(idList).stream().map(SysRocketMqConsumeFailLogConvert.INSTANCE::doToVO).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public Long createOne(SysRocketMqConsumeFailLogCreateParam param) {
        SysRocketMqConsumeFailLogDO sysRocketMqConsumeFailLogDO = SysRocketMqConsumeFailLogConvert.INSTANCE.creatParamToDo(param);
        return sysRocketMqConsumeFailLogRepo.save(sysRocketMqConsumeFailLogDO).getId();
    }

    @Override
    @Transactional
    public List<Long> createBatch(List<SysRocketMqConsumeFailLogCreateParam> list) {
        List<SysRocketMqConsumeFailLogDO> dos = list.stream().map(SysRocketMqConsumeFailLogConvert.INSTANCE::creatParamToDo).collect(Collectors.toList());
        // The generated ids follow the order of the input list.
        return sysRocketMqConsumeFailLogRepo.saveAll(dos).stream().map(BaseModel::getId).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void updateDeleteFlag(Long id) {
        QSysRocketMqConsumeFailLogDO jpaQDo = QSysRocketMqConsumeFailLogDO.sysRocketMqConsumeFailLogDO;
        // The isNotNull base gives ExpressionUtils.and a starting predicate, so the id condition
        // can be combined onto it.
        Predicate predicate = jpaQDo.isNotNull();
        predicate = ExpressionUtils.and(predicate, jpaQDo.id.eq(id));
        Optional<SysRocketMqConsumeFailLogDO> optionalItem = sysRocketMqConsumeFailLogRepo.findOne(predicate);
        if (optionalItem.isPresent()) {
            SysRocketMqConsumeFailLogDO do1 = optionalItem.get();
            // Soft delete: the row stays in the table with its flag set to 1.
            do1.setDeleteFlag(1);
            sysRocketMqConsumeFailLogRepo.save(do1);
        } else {
            // The missing id is appended to the message.
            throw new BusinessException(ApiCode.FAIL, "修改失败，数据不存在" + id);
        }
    }

    @Override
    public void sendFailMessage(SysRocketMqConsumeFailLogQueryParam param) {
        //1、校验
        Assert.notNull(param.getConsumerKey(),"消息的key不能为空");

        // Not paged, so every row matching the filter is loaded and resent.
        Iterable<SysRocketMqConsumeFailLogDO> iterable = sysRocketMqConsumeFailLogRepo.findAll(sysRocketMqConsumeFailLogRepoProc.where(param));
        for (SysRocketMqConsumeFailLogDO sysRocketMqConsumeFailLogDO : iterable) {
            // Rows with a null body are neither sent nor flagged.
            if (sysRocketMqConsumeFailLogDO.getConsumerBoby() != null) {
                String body  = byteToString(sysRocketMqConsumeFailLogDO.getConsumerBoby());
                //2、组装message
                MessageBuilder<Object> mqMessageDTOMessageBuilder = MessageBuilder.withPayload(body);
                if (param.getConsumerTag() != null) {
                    // Spring messages carry the RocketMQ tag in this TAGS header; without a tag,
                    // the message is sent untagged.
                    mqMessageDTOMessageBuilder.setHeader("TAGS",param.getConsumerTag());
                }
                Message<Object> message = mqMessageDTOMessageBuilder.build();
                //3、判断mq是否配置
                if(rocketMQTemplate == null){
                    throw  new BusinessException("请配置RocketMQ相关配置");
                }

                //4、重新发送消息
                String topic = sysRocketMqConsumeFailLogDO.getConsumerTopic() == null ? "cloudt-topic" : sysRocketMqConsumeFailLogDO.getConsumerTopic();
                if (param.getCustomConsumerTopic() != null) {
                    topic = param.getCustomConsumerTopic();
                }
                // Blocks until the broker answers.
                SendResult sendResult = rocketMQTemplate.syncSend(topic, message);
                //5、判断是否发送成功
                if (sendResult.getSendStatus().equals(SendStatus.SEND_OK)) {
                    // Each record is flagged right after its own send succeeds. If a later send
                    // fails, the exception ends the loop, but records already sent stay flagged.
                    updateDeleteFlag(sysRocketMqConsumeFailLogDO.getId());
                } else {
                    throw  new BusinessException("发送消息失败");
                }
            }
        }

    }

    @Override
    @Transactional
    public void deleteOne(Long id) {
        sysRocketMqConsumeFailLogRepo.deleteById(id);
    }

    @Override
    @Transactional
    public void deleteBatch(List<Long> idList) {
        // Issues one deleteById per id, all inside the same transaction.
        idList.forEach(id->sysRocketMqConsumeFailLogRepo.deleteById(id));
    }

    /**
     * Returns "" for null or empty input; otherwise decodes as UTF-8, and if the charset lookup
     * fails it returns "".
     */
    private static String byteToString(byte[] bytes) {
        if (null == bytes || bytes.length == 0) {
            return "";
        }
        String strContent = "";
        try {
            strContent = new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strContent;
    }
}
