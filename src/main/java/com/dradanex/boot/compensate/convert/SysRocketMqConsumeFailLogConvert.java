/*
 * Declares MapStruct conversions between the consume-fail log entity, its view object, and its
 * create and update parameters. MapStruct generates the implementation at build time, and callers
 * reach it through the INSTANCE constant.
 */
package com.dradanex.boot.compensate.convert;

import com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeFailLogDO;
import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeFailLogVO;
import com.dradanex.boot.compensate.param.SysRocketMqConsumeFailLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeFailLogUpdateParam;
import com.dradanex.cloudt.core.common.BaseMapperConfig;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

/**
 * Settings from BaseMapperConfig apply to every method here, so changing that config changes these
 * conversions too. In doToVO the VO field consumerBobyString is ignored, so it stays unset after
 * conversion.
 */
@Mapper(config = BaseMapperConfig.class)
public interface SysRocketMqConsumeFailLogConvert {

    /**
     * Mappers.getMapper loads the generated implementation, so this constant works without Spring
     * injection.
     */
    SysRocketMqConsumeFailLogConvert INSTANCE = Mappers.getMapper(SysRocketMqConsumeFailLogConvert.class);

    /**
     * do 转 vo
     *
     * @param entity
     * @return com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeFailLogVO
     */
    @Mapping(target = "consumerBobyString", ignore = true)
    SysRocketMqConsumeFailLogVO doToVO(SysRocketMqConsumeFailLogDO entity);

    /**
     * createParam 转 do
     *
     * @param createParam
     * @return com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeFailLogDO
     */
    SysRocketMqConsumeFailLogDO creatParamToDo(SysRocketMqConsumeFailLogCreateParam createParam);

    /**
     * updateParam 转 do
     *
     * @param updateParam
     * @return com.dradanex.boot.mq.compensate.model.entity.SysRocketMqConsumeFailLogDO
     */
    SysRocketMqConsumeFailLogDO updateParamToDo(SysRocketMqConsumeFailLogUpdateParam updateParam);
}
