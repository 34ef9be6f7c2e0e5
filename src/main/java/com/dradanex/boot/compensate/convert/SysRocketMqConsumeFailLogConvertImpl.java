/*
 * Converts consume-failure log records between three shapes: the stored DO, the VO built for
 * reading, and the create and update parameter objects that turn into DOs. Each method stands
 * alone and keeps no state, so there is no call order to follow. Every method returns null for a
 * null input, copies fields one by one, and copies the message body byte array so the result never
 * shares it with the input. The two parameter methods also parse text timestamps into
 * LocalDateTime values.
 */
package com.dradanex.boot.compensate.convert;

import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeFailLogDO;
import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeFailLogVO;
import com.dradanex.boot.compensate.param.SysRocketMqConsumeFailLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeFailLogUpdateParam;

import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Implements the convert interface with hand-written field copies and no shared fields, so one
 * instance can serve any number of callers.
 */
public class SysRocketMqConsumeFailLogConvertImpl implements SysRocketMqConsumeFailLogConvert {
    /**
     * Builds a VO from a DO through the VO builder, copying each listed field from the matching
     * getter. Reference values other than the body array are passed as the same objects.
     */
    @Override
    public SysRocketMqConsumeFailLogVO doToVO(SysRocketMqConsumeFailLogDO sysRocketMqConsumeFailLogDO) {
        // A null DO yields a null VO rather than an empty builder result, so callers must check
        // for null.
        if ( sysRocketMqConsumeFailLogDO == null ) {
            return null;
        }

        // The builder collects the values and build() produces the VO at the end.
        SysRocketMqConsumeFailLogVO.SysRocketMqConsumeFailLogVOBuilder sysRocketMqConsumeFailLogVO = SysRocketMqConsumeFailLogVO.builder();

        sysRocketMqConsumeFailLogVO.id( sysRocketMqConsumeFailLogDO.getId() );
        sysRocketMqConsumeFailLogVO.typeId( sysRocketMqConsumeFailLogDO.getTypeId() );
        sysRocketMqConsumeFailLogVO.alreadyDeal( sysRocketMqConsumeFailLogDO.getAlreadyDeal() );
        sysRocketMqConsumeFailLogVO.consumerKey( sysRocketMqConsumeFailLogDO.getConsumerKey() );
        // The body is read once into a local so the null check and the copy use the same array.
        byte[] consumerBoby = sysRocketMqConsumeFailLogDO.getConsumerBoby();
        // When the body is null, the builder's consumerBoby is never set. Arrays.copyOf on the
        // full length gives the VO its own array, so later writes to the DO's bytes do not show
        // through the VO.
        if ( consumerBoby != null ) {
            sysRocketMqConsumeFailLogVO.consumerBoby( Arrays.copyOf( consumerBoby, consumerBoby.length ) );
        }
        sysRocketMqConsumeFailLogVO.consumerTag( sysRocketMqConsumeFailLogDO.getConsumerTag() );
        sysRocketMqConsumeFailLogVO.consumerGroup( sysRocketMqConsumeFailLogDO.getConsumerGroup() );
        sysRocketMqConsumeFailLogVO.consumerTopic( sysRocketMqConsumeFailLogDO.getConsumerTopic() );
        sysRocketMqConsumeFailLogVO.tenantId( sysRocketMqConsumeFailLogDO.getTenantId() );
        sysRocketMqConsumeFailLogVO.remark( sysRocketMqConsumeFailLogDO.getRemark() );
        sysRocketMqConsumeFailLogVO.createUserId( sysRocketMqConsumeFailLogDO.getCreateUserId() );
        sysRocketMqConsumeFailLogVO.creator( sysRocketMqConsumeFailLogDO.getCreator() );
        sysRocketMqConsumeFailLogVO.createTime( sysRocketMqConsumeFailLogDO.getCreateTime() );
        sysRocketMqConsumeFailLogVO.modifyUserId( sysRocketMqConsumeFailLogDO.getModifyUserId() );
        sysRocketMqConsumeFailLogVO.updater( sysRocketMqConsumeFailLogDO.getUpdater() );
        sysRocketMqConsumeFailLogVO.modifyTime( sysRocketMqConsumeFailLogDO.getModifyTime() );
        sysRocketMqConsumeFailLogVO.deleteFlag( sysRocketMqConsumeFailLogDO.getDeleteFlag() );
        sysRocketMqConsumeFailLogVO.auditDataVersion( sysRocketMqConsumeFailLogDO.getAuditDataVersion() );
        sysRocketMqConsumeFailLogVO.secBuId( sysRocketMqConsumeFailLogDO.getSecBuId() );
        sysRocketMqConsumeFailLogVO.secUserId( sysRocketMqConsumeFailLogDO.getSecUserId() );
        sysRocketMqConsumeFailLogVO.secOuId( sysRocketMqConsumeFailLogDO.getSecOuId() );

        // build() is called only after all setters, so the VO holds every value copied above.
        return sysRocketMqConsumeFailLogVO.build();
    }

    /**
     * Turns a create parameter into a new DO that is ready to store, field by field.
     */
    @Override
    public SysRocketMqConsumeFailLogDO creatParamToDo(SysRocketMqConsumeFailLogCreateParam sysRocketMqConsumeFailLogCreateParam) {
        if ( sysRocketMqConsumeFailLogCreateParam == null ) {
            return null;
        }

        // A fresh DO is filled here, so any field this method does not set keeps whatever value
        // the DO starts with.
        SysRocketMqConsumeFailLogDO sysRocketMqConsumeFailLogDO = new SysRocketMqConsumeFailLogDO();

        sysRocketMqConsumeFailLogDO.setId( sysRocketMqConsumeFailLogCreateParam.getId() );
        sysRocketMqConsumeFailLogDO.setTenantId( sysRocketMqConsumeFailLogCreateParam.getTenantId() );
        sysRocketMqConsumeFailLogDO.setRemark( sysRocketMqConsumeFailLogCreateParam.getRemark() );
        sysRocketMqConsumeFailLogDO.setCreateUserId( sysRocketMqConsumeFailLogCreateParam.getCreateUserId() );
        sysRocketMqConsumeFailLogDO.setCreator( sysRocketMqConsumeFailLogCreateParam.getCreator() );
        // The create time arrives as text and is parsed with LocalDateTime.parse, which expects
        // ISO-8601 local date-time text with a T between date and time. Malformed text throws
        // DateTimeParseException, and no DO is returned. Null text skips the parse and leaves the
        // DO's create time unset.
        if ( sysRocketMqConsumeFailLogCreateParam.getCreateTime() != null ) {
            sysRocketMqConsumeFailLogDO.setCreateTime( LocalDateTime.parse( sysRocketMqConsumeFailLogCreateParam.getCreateTime() ) );
        }
        sysRocketMqConsumeFailLogDO.setModifyUserId( sysRocketMqConsumeFailLogCreateParam.getModifyUserId() );
        sysRocketMqConsumeFailLogDO.setUpdater( sysRocketMqConsumeFailLogCreateParam.getUpdater() );
        // Same parsing rule as the create time: null is skipped, and text that is not ISO local
        // date-time throws before the DO is returned.
        if ( sysRocketMqConsumeFailLogCreateParam.getModifyTime() != null ) {
            sysRocketMqConsumeFailLogDO.setModifyTime( LocalDateTime.parse( sysRocketMqConsumeFailLogCreateParam.getModifyTime() ) );
        }
        sysRocketMqConsumeFailLogDO.setDeleteFlag( sysRocketMqConsumeFailLogCreateParam.getDeleteFlag() );
        sysRocketMqConsumeFailLogDO.setAuditDataVersion( sysRocketMqConsumeFailLogCreateParam.getAuditDataVersion() );
        sysRocketMqConsumeFailLogDO.setSecBuId( sysRocketMqConsumeFailLogCreateParam.getSecBuId() );
        sysRocketMqConsumeFailLogDO.setSecUserId( sysRocketMqConsumeFailLogCreateParam.getSecUserId() );
        sysRocketMqConsumeFailLogDO.setSecOuId( sysRocketMqConsumeFailLogCreateParam.getSecOuId() );
        sysRocketMqConsumeFailLogDO.setTypeId( sysRocketMqConsumeFailLogCreateParam.getTypeId() );
        sysRocketMqConsumeFailLogDO.setAlreadyDeal( sysRocketMqConsumeFailLogCreateParam.getAlreadyDeal() );
        sysRocketMqConsumeFailLogDO.setConsumerKey( sysRocketMqConsumeFailLogCreateParam.getConsumerKey() );
        // The body bytes are copied, not shared, so changing the parameter's array after the
        // conversion cannot alter the stored DO. A null body leaves the DO's body unset.
        byte[] consumerBoby = sysRocketMqConsumeFailLogCreateParam.getConsumerBoby();
        if ( consumerBoby != null ) {
            sysRocketMqConsumeFailLogDO.setConsumerBoby( Arrays.copyOf( consumerBoby, consumerBoby.length ) );
        }
        sysRocketMqConsumeFailLogDO.setConsumerGroup( sysRocketMqConsumeFailLogCreateParam.getConsumerGroup() );
        sysRocketMqConsumeFailLogDO.setConsumerTopic( sysRocketMqConsumeFailLogCreateParam.getConsumerTopic() );
        sysRocketMqConsumeFailLogDO.setConsumerTag( sysRocketMqConsumeFailLogCreateParam.getConsumerTag() );
        // The message UUID is copied as given, with no check for format or for duplicates.
        sysRocketMqConsumeFailLogDO.setMessageUuid( sysRocketMqConsumeFailLogCreateParam.getMessageUuid() );

        return sysRocketMqConsumeFailLogDO;
    }

    /**
     * Turns an update parameter into a new DO. The result is not merged with any stored record, so
     * every field the parameter leaves null is also null in the result.
     */
    @Override
    public SysRocketMqConsumeFailLogDO updateParamToDo(SysRocketMqConsumeFailLogUpdateParam sysRocketMqConsumeFailLogUpdateParam) {
        if ( sysRocketMqConsumeFailLogUpdateParam == null ) {
            return null;
        }

        // A new DO is created for each call, and the caller decides how its null fields are
        // treated when the update is applied.
        SysRocketMqConsumeFailLogDO sysRocketMqConsumeFailLogDO = new SysRocketMqConsumeFailLogDO();

        sysRocketMqConsumeFailLogDO.setId( sysRocketMqConsumeFailLogUpdateParam.getId() );
        sysRocketMqConsumeFailLogDO.setTenantId( sysRocketMqConsumeFailLogUpdateParam.getTenantId() );
        sysRocketMqConsumeFailLogDO.setRemark( sysRocketMqConsumeFailLogUpdateParam.getRemark() );
        sysRocketMqConsumeFailLogDO.setCreateUserId( sysRocketMqConsumeFailLogUpdateParam.getCreateUserId() );
        sysRocketMqConsumeFailLogDO.setCreator( sysRocketMqConsumeFailLogUpdateParam.getCreator() );
        // The update's create time text follows the same ISO local date-time parsing and null skip
        // as in the create conversion.
        if ( sysRocketMqConsumeFailLogUpdateParam.getCreateTime() != null ) {
            sysRocketMqConsumeFailLogDO.setCreateTime( LocalDateTime.parse( sysRocketMqConsumeFailLogUpdateParam.getCreateTime() ) );
        }
        sysRocketMqConsumeFailLogDO.setModifyUserId( sysRocketMqConsumeFailLogUpdateParam.getModifyUserId() );
        sysRocketMqConsumeFailLogDO.setUpdater( sysRocketMqConsumeFailLogUpdateParam.getUpdater() );
        // An unparseable modify time throws here, so a bad timestamp fails the whole conversion
        // rather than being dropped.
        if ( sysRocketMqConsumeFailLogUpdateParam.getModifyTime() != null ) {
            sysRocketMqConsumeFailLogDO.setModifyTime( LocalDateTime.parse( sysRocketMqConsumeFailLogUpdateParam.getModifyTime() ) );
        }
        sysRocketMqConsumeFailLogDO.setDeleteFlag( sysRocketMqConsumeFailLogUpdateParam.getDeleteFlag() );
        sysRocketMqConsumeFailLogDO.setAuditDataVersion( sysRocketMqConsumeFailLogUpdateParam.getAuditDataVersion() );
        sysRocketMqConsumeFailLogDO.setSecBuId( sysRocketMqConsumeFailLogUpdateParam.getSecBuId() );
        sysRocketMqConsumeFailLogDO.setSecUserId( sysRocketMqConsumeFailLogUpdateParam.getSecUserId() );
        sysRocketMqConsumeFailLogDO.setSecOuId( sysRocketMqConsumeFailLogUpdateParam.getSecOuId() );
        sysRocketMqConsumeFailLogDO.setTypeId( sysRocketMqConsumeFailLogUpdateParam.getTypeId() );
        sysRocketMqConsumeFailLogDO.setAlreadyDeal( sysRocketMqConsumeFailLogUpdateParam.getAlreadyDeal() );
        sysRocketMqConsumeFailLogDO.setConsumerKey( sysRocketMqConsumeFailLogUpdateParam.getConsumerKey() );
        // As in the other two methods, the body gets its own copy of the array, so the DO and the
        // update parameter never hold the same byte array.
        byte[] consumerBoby = sysRocketMqConsumeFailLogUpdateParam.getConsumerBoby();
        if ( consumerBoby != null ) {
            sysRocketMqConsumeFailLogDO.setConsumerBoby( Arrays.copyOf( consumerBoby, consumerBoby.length ) );
        }
        sysRocketMqConsumeFailLogDO.setConsumerGroup( sysRocketMqConsumeFailLogUpdateParam.getConsumerGroup() );
        sysRocketMqConsumeFailLogDO.setConsumerTopic( sysRocketMqConsumeFailLogUpdateParam.getConsumerTopic() );
        sysRocketMqConsumeFailLogDO.setMessageUuid( sysRocketMqConsumeFailLogUpdateParam.getMessageUuid() );

        // The returned DO carries the same id as the parameter, which the caller can use to match
        // it to the record it updates.
        return sysRocketMqConsumeFailLogDO;
    }
}
