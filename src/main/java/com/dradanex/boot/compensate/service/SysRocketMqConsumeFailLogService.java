package com.dradanex.boot.compensate.service;

import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeFailLogVO;
import com.dradanex.boot.compensate.param.SysRocketMqConsumeFailLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeFailLogQueryParam;
import com.dradanex.cloudt.common.base.PagingVO;

import java.util.List;
import java.util.Optional;

/**
 * RocketMQ消费失败日志表
 */
public interface SysRocketMqConsumeFailLogService {

    //Api服务层接口

    /**
     * RocketMQ消费失败日志表搜索分页
     *
     * @param param param
     * @return PagingVO<SysRocketMqConsumeFailLogVO>
     */
    PagingVO<SysRocketMqConsumeFailLogVO> search(SysRocketMqConsumeFailLogQueryParam param);

    /**
     * RocketMQ消费失败日志表返回一个数据
     *
     * @param itemCode itemCode
     * @return Optional < SysRocketMqConsumeFailLogVO>
     */
    Optional<SysRocketMqConsumeFailLogVO> findCodeOne(String itemCode);


    /**
     * RocketMQ消费失败日志表查询实体
     *
     * @param id id
     * @return Optional<SysRocketMqConsumeFailLogVO>
     */
    Optional<SysRocketMqConsumeFailLogVO> findIdOne(Long id);

    /**
     * RocketMQ消费失败日志表查询实体,
     *
     * @param idList idList
     * @return List<SysRocketMqConsumeFailLogVO>
     */
    List<SysRocketMqConsumeFailLogVO> findIdBatch(List<Long> idList);
    /**
     * RocketMQ消费失败日志表创建
     *
     * @param param param
     * @return Long
     */
    Long createOne(SysRocketMqConsumeFailLogCreateParam param);

    /**
     * RocketMQ消费失败日志表创建
     *
     * @param list List
     * @return List<Long>
     */
    List<Long> createBatch(List<SysRocketMqConsumeFailLogCreateParam> list);

    /**
     * RocketMQ消费失败日志表删除
     *
     * @param id id
     */
    void deleteOne(Long id);

    /**
     * RocketMQ消费失败日志表删除
     *
     * @param idList ids
     */
    void deleteBatch(List<Long> idList);

    /**
     * 修改为删除状态
     * @param id  id
     */
    void updateDeleteFlag(Long id);

    void sendFailMessage(SysRocketMqConsumeFailLogQueryParam param);
}
