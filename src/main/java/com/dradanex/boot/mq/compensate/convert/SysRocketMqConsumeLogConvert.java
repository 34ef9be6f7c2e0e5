/*
 * Declares the consume-log conversions through a MapStruct mapper configured by BaseMapperConfig:
 * an entity to a view object, and either a create or an update parameter to an entity.
 */
package com.dradanex.boot.mq.compensate.convert;

import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeLogDO;
import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeLogVO;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogUpdateParam;
import com.dradanex.cloudt.core.common.BaseMapperConfig;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(config = BaseMapperConfig.class)
public interface SysRocketMqConsumeLogConvert {

    /**
     * Shared mapper instance; Mappers.getMapper finds the implementing class by MapStruct's
     * Impl-suffix naming convention.
     */
    SysRocketMqConsumeLogConvert INSTANCE = Mappers.getMapper(SysRocketMqConsumeLogConvert.class);

    SysRocketMqConsumeLogVO doToVO(SysRocketMqConsumeLogDO sysRocketMqConsumeLogDO);

    SysRocketMqConsumeLogDO creatParamToDo(SysRocketMqConsumeLogCreateParam sysRocketMqConsumeLogCreateParam);

    SysRocketMqConsumeLogDO updateParamToDo(SysRocketMqConsumeLogUpdateParam sysRocketMqConsumeLogUpdateParam);
}
