package com.dradanex.boot.mybatis.common;

import com.baomidou.mybatisplus.extension.service.IService;

/**
 * 基础接口定义。
 */
public interface BaseCloudtIService<T> extends IService<T> {
}
