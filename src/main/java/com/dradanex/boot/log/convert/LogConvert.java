package com.dradanex.boot.log.convert;

import com.dradanex.boot.log.model.bo.AccessLogBO;
import com.dradanex.boot.log.model.bo.LoginLogBO;
import com.dradanex.boot.log.model.entity.AccessLogEntity;
import com.dradanex.boot.log.model.entity.LoginLogEntity;
import com.dradanex.cloudt.core.common.BaseMapperConfig;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * <p>Title: LogConvert </p>
 * <p>Description: 日志格式转换</p>
 *
 */
@Mapper(config = BaseMapperConfig.class)
public interface LogConvert {

    LogConvert INSTANCE= Mappers.getMapper(LogConvert.class);

    /**
     * 请求日志转换成实体
     * @param logBO 请求日志
     * @return 请求日志实体
     */
    AccessLogEntity toEntity(AccessLogBO logBO);

    /**
     * 登录日志转换为实体
     * @param logBO 登录日志
     * @return 登录日志实体
     */
    LoginLogEntity toEntity(LoginLogBO logBO);

}
