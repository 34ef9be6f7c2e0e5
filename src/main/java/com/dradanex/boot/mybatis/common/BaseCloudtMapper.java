package com.dradanex.boot.mybatis.common;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * 基础 Mapper 定义。
 */
public interface BaseCloudtMapper<T> extends BaseMapper<T> {
}
