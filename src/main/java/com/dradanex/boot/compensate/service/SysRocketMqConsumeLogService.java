package com.dradanex.boot.compensate.service;

import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeLogVO;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogQueryParam;
import com.dradanex.cloudt.common.base.PagingVO;

import java.util.List;
import java.util.Optional;

/**
 * RocketMQ消费成功日志表
 */
public interface SysRocketMqConsumeLogService {

    //Api服务层接口

    /**
     * RocketMQ消费成功日志表搜索分页
     *
     * @param param param
     * @return PagingVO<SysRocketMqConsumeLogVO>
     */
    PagingVO<SysRocketMqConsumeLogVO> search(SysRocketMqConsumeLogQueryParam param);

    /**
     * RocketMQ消费成功日志表返回一个数据
     *
     * @param itemCode itemCode
     * @return Optional < SysRocketMqConsumeLogVO>
     */
    Optional<SysRocketMqConsumeLogVO> findCodeOne(String itemCode);


    /**
     * RocketMQ消费成功日志表查询实体
     *
     * @param id id
     * @return Optional<SysRocketMqConsumeLogVO>
     */
    Optional<SysRocketMqConsumeLogVO> findIdOne(Long id);

    /**
     * RocketMQ消费成功日志表查询实体,
     *
     * @param idList idList
     * @return List<SysRocketMqConsumeLogVO>
     */
    List<SysRocketMqConsumeLogVO> findIdBatch(List<Long> idList);
    /**
     * RocketMQ消费成功日志表创建
     *
     * @param param param
     * @return Long
     */
    Long createOne(SysRocketMqConsumeLogCreateParam param);

    /**
     * RocketMQ消费成功日志表创建
     *
     * @param list List
     * @return List<Long>
     */
    List<Long> createBatch(List<SysRocketMqConsumeLogCreateParam> list);

    /**
     * RocketMQ消费成功日志表删除
     *
     * @param id id
     */
    void deleteOne(Long id);

    /**
     * RocketMQ消费成功日志表删除
     *
     * @param idList ids
     */
    void deleteBatch(List<Long> idList);

    /**
     * 修改为删除状态
     * @param id  id
     */
    void updateDeleteFlag(Long id);
}
