/*
 * Gives services built on MyBatis-Plus's ServiceImpl two helpers that hand a QueryWrapper or a
 * LambdaQueryWrapper, along with the entity class, to MyBatisDataSecurityUtil before the caller
 * runs the query.
 */
package com.dradanex.boot.mybatis.common;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradanex.boot.mybatis.util.MyBatisDataSecurityUtil;

/**
 * 基础业务逻辑实现类
 */
public abstract class BaseCloudtServiceImpl<M extends BaseMapper<T>, T> extends ServiceImpl<M, T> implements BaseCloudtIService<T> {

    /**
     * 自动填充数据权限
     *
     * @param queryWrapper 查询条件
     */
    protected void fillDataPermission(QueryWrapper<T> queryWrapper) {
        // getEntityClass() comes from ServiceImpl and resolves T from the subclass's generic
        // arguments, so the entity type reaches the util without callers passing it.
        MyBatisDataSecurityUtil.applyDataPermission(queryWrapper, getEntityClass());
    }

    /**
     * 自动填充数据权限
     *
     * @param queryWrapper 查询条件
     */
    protected void fillDataPermission(LambdaQueryWrapper<T> queryWrapper) {
        // The lambda variant needs its own overload because the util is called with the concrete
        // wrapper type.
        MyBatisDataSecurityUtil.applyDataPermission(queryWrapper, getEntityClass());
    }

}
