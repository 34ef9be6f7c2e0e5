/*
 * Implements the three consume-log conversions by copying each field from a getter to a setter,
 * and keeps no state between calls. Entity-to-view copying turns the two LocalDateTime audit
 * timestamps into ISO-8601 strings. Both parameter-to-entity methods parse strings of that same
 * format back, so a timestamp read from a view object can be sent again in a parameter unchanged.
 * The create and update methods copy an identical field list and differ only in their parameter
 * type.
 */
package com.dradanex.boot.mq.compensate.convert;

import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeLogDO;
import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeLogVO;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogUpdateParam;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Concrete mapper reached through the interface's INSTANCE constant; it has no fields, so
 * concurrent callers can share it without locking.
 */
public class SysRocketMqConsumeLogConvertImpl implements SysRocketMqConsumeLogConvert {
    @Override
    public SysRocketMqConsumeLogVO doToVO(SysRocketMqConsumeLogDO sysRocketMqConsumeLogDO) {
        // A null entity maps to null rather than to an empty view object, so callers must
        // null-check the result.
        if ( sysRocketMqConsumeLogDO == null ) {
            return null;
        }

        SysRocketMqConsumeLogVO sysRocketMqConsumeLogVO = new SysRocketMqConsumeLogVO();

        // Identifiers, flags and audit user fields are copied as they are, with no conversion; a
        // null in the entity is passed on as null.
        sysRocketMqConsumeLogVO.setId( sysRocketMqConsumeLogDO.getId() );
        sysRocketMqConsumeLogVO.setLineNum( sysRocketMqConsumeLogDO.getLineNum() );
        sysRocketMqConsumeLogVO.setConsumerKey( sysRocketMqConsumeLogDO.getConsumerKey() );
        sysRocketMqConsumeLogVO.setConsumerGroup( sysRocketMqConsumeLogDO.getConsumerGroup() );
        sysRocketMqConsumeLogVO.setConsumerTopic( sysRocketMqConsumeLogDO.getConsumerTopic() );
        sysRocketMqConsumeLogVO.setIsSuccess( sysRocketMqConsumeLogDO.getIsSuccess() );
        sysRocketMqConsumeLogVO.setFailDetail( sysRocketMqConsumeLogDO.getFailDetail() );
        sysRocketMqConsumeLogVO.setTenantId( sysRocketMqConsumeLogDO.getTenantId() );
        sysRocketMqConsumeLogVO.setRemark( sysRocketMqConsumeLogDO.getRemark() );
        sysRocketMqConsumeLogVO.setCreateUserId( sysRocketMqConsumeLogDO.getCreateUserId() );
        sysRocketMqConsumeLogVO.setCreator( sysRocketMqConsumeLogDO.getCreator() );
        // The guard is needed because the formatter throws on a null temporal; with a null create
        // time the view's field is simply never set.
        if ( sysRocketMqConsumeLogDO.getCreateTime() != null ) {
            // ISO_LOCAL_DATE_TIME joins date and time with T and always prints seconds, but adds a
            // fraction only when nanoseconds are nonzero: 14:05:09 with 120 million nanoseconds
            // prints as 14:05:09.12.
            sysRocketMqConsumeLogVO.setCreateTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME.format( sysRocketMqConsumeLogDO.getCreateTime() ) );
        }
        sysRocketMqConsumeLogVO.setModifyUserId( sysRocketMqConsumeLogDO.getModifyUserId() );
        sysRocketMqConsumeLogVO.setUpdater( sysRocketMqConsumeLogDO.getUpdater() );
        if ( sysRocketMqConsumeLogDO.getModifyTime() != null ) {
            sysRocketMqConsumeLogVO.setModifyTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME.format( sysRocketMqConsumeLogDO.getModifyTime() ) );
        }
        // Queue id, message ids and reconsume count, which the other two methods set on the
        // entity, are not copied into the view object.
        sysRocketMqConsumeLogVO.setDeleteFlag( sysRocketMqConsumeLogDO.getDeleteFlag() );
        sysRocketMqConsumeLogVO.setAuditDataVersion( sysRocketMqConsumeLogDO.getAuditDataVersion() );
        sysRocketMqConsumeLogVO.setSecBuId( sysRocketMqConsumeLogDO.getSecBuId() );
        sysRocketMqConsumeLogVO.setSecUserId( sysRocketMqConsumeLogDO.getSecUserId() );
        sysRocketMqConsumeLogVO.setSecOuId( sysRocketMqConsumeLogDO.getSecOuId() );

        return sysRocketMqConsumeLogVO;
    }

    @Override
    public SysRocketMqConsumeLogDO creatParamToDo(SysRocketMqConsumeLogCreateParam sysRocketMqConsumeLogCreateParam) {
        // A null parameter yields null, the same contract as doToVO.
        if ( sysRocketMqConsumeLogCreateParam == null ) {
            return null;
        }

        // Each call builds a new entity; parameter fields that are null are copied through as
        // null.
        SysRocketMqConsumeLogDO sysRocketMqConsumeLogDO = new SysRocketMqConsumeLogDO();

        sysRocketMqConsumeLogDO.setId( sysRocketMqConsumeLogCreateParam.getId() );
        sysRocketMqConsumeLogDO.setTenantId( sysRocketMqConsumeLogCreateParam.getTenantId() );
        sysRocketMqConsumeLogDO.setRemark( sysRocketMqConsumeLogCreateParam.getRemark() );
        sysRocketMqConsumeLogDO.setCreateUserId( sysRocketMqConsumeLogCreateParam.getCreateUserId() );
        sysRocketMqConsumeLogDO.setCreator( sysRocketMqConsumeLogCreateParam.getCreator() );
        // LocalDateTime.parse uses ISO_LOCAL_DATE_TIME, so the string must contain the T
        // separator, while seconds and fraction may be left out; a value with a space in place of
        // T throws DateTimeParseException out of this method.
        if ( sysRocketMqConsumeLogCreateParam.getCreateTime() != null ) {
            sysRocketMqConsumeLogDO.setCreateTime( LocalDateTime.parse( sysRocketMqConsumeLogCreateParam.getCreateTime() ) );
        }
        sysRocketMqConsumeLogDO.setModifyUserId( sysRocketMqConsumeLogCreateParam.getModifyUserId() );
        sysRocketMqConsumeLogDO.setUpdater( sysRocketMqConsumeLogCreateParam.getUpdater() );
        if ( sysRocketMqConsumeLogCreateParam.getModifyTime() != null ) {
            sysRocketMqConsumeLogDO.setModifyTime( LocalDateTime.parse( sysRocketMqConsumeLogCreateParam.getModifyTime() ) );
        }
        sysRocketMqConsumeLogDO.setDeleteFlag( sysRocketMqConsumeLogCreateParam.getDeleteFlag() );
        sysRocketMqConsumeLogDO.setAuditDataVersion( sysRocketMqConsumeLogCreateParam.getAuditDataVersion() );
        sysRocketMqConsumeLogDO.setSecBuId( sysRocketMqConsumeLogCreateParam.getSecBuId() );
        sysRocketMqConsumeLogDO.setSecUserId( sysRocketMqConsumeLogCreateParam.getSecUserId() );
        sysRocketMqConsumeLogDO.setSecOuId( sysRocketMqConsumeLogCreateParam.getSecOuId() );
        sysRocketMqConsumeLogDO.setLineNum( sysRocketMqConsumeLogCreateParam.getLineNum() );
        sysRocketMqConsumeLogDO.setQueueId( sysRocketMqConsumeLogCreateParam.getQueueId() );
        sysRocketMqConsumeLogDO.setMessageId( sysRocketMqConsumeLogCreateParam.getMessageId() );
        sysRocketMqConsumeLogDO.setMessageUuid( sysRocketMqConsumeLogCreateParam.getMessageUuid() );
        // The reconsume count is copied unchanged; no range check is applied here.
        sysRocketMqConsumeLogDO.setReconsumeTimes( sysRocketMqConsumeLogCreateParam.getReconsumeTimes() );
        sysRocketMqConsumeLogDO.setConsumerKey( sysRocketMqConsumeLogCreateParam.getConsumerKey() );
        sysRocketMqConsumeLogDO.setConsumerGroup( sysRocketMqConsumeLogCreateParam.getConsumerGroup() );
        sysRocketMqConsumeLogDO.setConsumerTopic( sysRocketMqConsumeLogCreateParam.getConsumerTopic() );
        // The success flag and fail detail are copied with no check that they agree, so a success
        // flag paired with a non-empty fail detail passes through as it is.
        sysRocketMqConsumeLogDO.setIsSuccess( sysRocketMqConsumeLogCreateParam.getIsSuccess() );
        sysRocketMqConsumeLogDO.setFailDetail( sysRocketMqConsumeLogCreateParam.getFailDetail() );

        return sysRocketMqConsumeLogDO;
    }

    @Override
    public SysRocketMqConsumeLogDO updateParamToDo(SysRocketMqConsumeLogUpdateParam sysRocketMqConsumeLogUpdateParam) {
        // Mirrors creatParamToDo line for line, including the null contract and the timestamp
        // parsing, so a field added to one mapping has to be added to the other as well.
        if ( sysRocketMqConsumeLogUpdateParam == null ) {
            return null;
        }

        // The update path also builds a new entity instead of writing into a loaded one, so the
        // result holds only what the parameter supplied, id included.
        SysRocketMqConsumeLogDO sysRocketMqConsumeLogDO = new SysRocketMqConsumeLogDO();

        sysRocketMqConsumeLogDO.setId( sysRocketMqConsumeLogUpdateParam.getId() );
        sysRocketMqConsumeLogDO.setTenantId( sysRocketMqConsumeLogUpdateParam.getTenantId() );
        sysRocketMqConsumeLogDO.setRemark( sysRocketMqConsumeLogUpdateParam.getRemark() );
        sysRocketMqConsumeLogDO.setCreateUserId( sysRocketMqConsumeLogUpdateParam.getCreateUserId() );
        sysRocketMqConsumeLogDO.setCreator( sysRocketMqConsumeLogUpdateParam.getCreator() );
        if ( sysRocketMqConsumeLogUpdateParam.getCreateTime() != null ) {
            sysRocketMqConsumeLogDO.setCreateTime( LocalDateTime.parse( sysRocketMqConsumeLogUpdateParam.getCreateTime() ) );
        }
        sysRocketMqConsumeLogDO.setModifyUserId( sysRocketMqConsumeLogUpdateParam.getModifyUserId() );
        sysRocketMqConsumeLogDO.setUpdater( sysRocketMqConsumeLogUpdateParam.getUpdater() );
        // The same parse rules apply as on the create path: a malformed modify time aborts the
        // whole conversion, and no partly filled entity is returned.
        if ( sysRocketMqConsumeLogUpdateParam.getModifyTime() != null ) {
            sysRocketMqConsumeLogDO.setModifyTime( LocalDateTime.parse( sysRocketMqConsumeLogUpdateParam.getModifyTime() ) );
        }
        sysRocketMqConsumeLogDO.setDeleteFlag( sysRocketMqConsumeLogUpdateParam.getDeleteFlag() );
        sysRocketMqConsumeLogDO.setAuditDataVersion( sysRocketMqConsumeLogUpdateParam.getAuditDataVersion() );
        sysRocketMqConsumeLogDO.setSecBuId( sysRocketMqConsumeLogUpdateParam.getSecBuId() );
        sysRocketMqConsumeLogDO.setSecUserId( sysRocketMqConsumeLogUpdateParam.getSecUserId() );
        sysRocketMqConsumeLogDO.setSecOuId( sysRocketMqConsumeLogUpdateParam.getSecOuId() );
        sysRocketMqConsumeLogDO.setLineNum( sysRocketMqConsumeLogUpdateParam.getLineNum() );
        sysRocketMqConsumeLogDO.setQueueId( sysRocketMqConsumeLogUpdateParam.getQueueId() );
        sysRocketMqConsumeLogDO.setMessageId( sysRocketMqConsumeLogUpdateParam.getMessageId() );
        sysRocketMqConsumeLogDO.setMessageUuid( sysRocketMqConsumeLogUpdateParam.getMessageUuid() );
        sysRocketMqConsumeLogDO.setReconsumeTimes( sysRocketMqConsumeLogUpdateParam.getReconsumeTimes() );
        sysRocketMqConsumeLogDO.setConsumerKey( sysRocketMqConsumeLogUpdateParam.getConsumerKey() );
        sysRocketMqConsumeLogDO.setConsumerGroup( sysRocketMqConsumeLogUpdateParam.getConsumerGroup() );
        sysRocketMqConsumeLogDO.setConsumerTopic( sysRocketMqConsumeLogUpdateParam.getConsumerTopic() );
        sysRocketMqConsumeLogDO.setIsSuccess( sysRocketMqConsumeLogUpdateParam.getIsSuccess() );
        sysRocketMqConsumeLogDO.setFailDetail( sysRocketMqConsumeLogUpdateParam.getFailDetail() );

        // The returned entity belongs to the caller; this mapper keeps no reference to it.
        return sysRocketMqConsumeLogDO;
    }
}
