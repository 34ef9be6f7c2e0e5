/*
 * Serves HTTP endpoints under /sys/sysRocketMqConsumeFailLog for consume-fail log records. Callers
 * can look one up by id or key, run a paged search, create one or many, delete physically or
 * logically, and trigger a manual resend. Each handler hands its path value or request body
 * straight to the injected service and wraps the outcome in ApiResult. Lookups that return an
 * empty Optional become a NOT_FOUND failure, and the controller keeps no state besides the
 * service.
 */
package com.dradanex.boot.compensate.controller;

import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeFailLogVO;
import com.dradanex.boot.compensate.param.SysRocketMqConsumeFailLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeFailLogQueryParam;
import com.dradanex.boot.compensate.service.SysRocketMqConsumeFailLogService;
import com.dradanex.cloudt.common.base.ApiCode;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.common.base.PagingVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@ResponseBody
@RequestMapping("/sys/sysRocketMqConsumeFailLog")
@Api(value = "架构补偿机制-消费失败记录", tags = "架构补偿机制-消费失败记录")
public class SysRocketMqConsumeFailLogController {

    /**
     * Every endpoint below delegates to this service, so behaviour changes belong there rather
     * than in the handlers.
     */
    @Autowired
    private SysRocketMqConsumeFailLogService sysRocketMqConsumeFailLogService;

    /**
     * 手动发送消息
     */
    @PostMapping("/sendFailMessage")
    @ApiOperation("手动发送消息，传consumerKey")
    ApiResult<Object> sendFailMessage(@RequestBody SysRocketMqConsumeFailLogQueryParam param) {
        // The query param type doubles as the resend request. ok() is returned as soon as the
        // service call returns; any exception it throws propagates out of the handler.
        sysRocketMqConsumeFailLogService.sendFailMessage(param);
        return ApiResult.ok();
    }

    @GetMapping("/findIdOne/{id}")
    @ApiOperation("通过主键查询单条数据")
    ApiResult<SysRocketMqConsumeFailLogVO> findIdOne(@PathVariable Long id) {
        // The found VO becomes the ok payload. An empty result gives fail(NOT_FOUND) instead of ok
        // with null data, so an unknown id such as 42 is reported as not found.
        return sysRocketMqConsumeFailLogService.findIdOne(id)
                .map(ApiResult::ok)
                .orElse(ApiResult.fail(ApiCode.NOT_FOUND));
    }

    @GetMapping("/findCodeOne/{key}")
    @ApiOperation("根据关键字段查询数据")
    public ApiResult<SysRocketMqConsumeFailLogVO> findCodeOne(@PathVariable String key) {
        // Same found/not-found mapping as findIdOne, but the lookup value is the string path
        // segment.
        return sysRocketMqConsumeFailLogService.findCodeOne(key)
                .map(ApiResult::ok)
                .orElse(ApiResult.fail(ApiCode.NOT_FOUND));
    }

    @PostMapping("/search")
    @ApiOperation("分页查询")
    public ApiResult<PagingVO<SysRocketMqConsumeFailLogVO>> search(@RequestBody SysRocketMqConsumeFailLogQueryParam param) {
        // The page returned by the service is wrapped unchanged, including when it holds no rows.
        PagingVO<SysRocketMqConsumeFailLogVO> ret = sysRocketMqConsumeFailLogService.search(param);
        return ApiResult.ok(ret);
    }

    @PostMapping("/createOne")
    @ApiOperation("新增数据")
    public ApiResult<Object> createOne(@RequestBody SysRocketMqConsumeFailLogCreateParam param) {
        // Whatever the service returns from createOne becomes the response data as is.
        return ApiResult.ok(sysRocketMqConsumeFailLogService.createOne(param));
    }

    @PostMapping("/createBatch")
    @ApiOperation("批量新增数据")
    public ApiResult<Object> createBatch(@RequestBody List<SysRocketMqConsumeFailLogCreateParam> list) {
        // The list is passed through without a size or empty check, so an empty body reaches the
        // service as an empty list.
        return ApiResult.ok(sysRocketMqConsumeFailLogService.createBatch(list));
    }

    @DeleteMapping("/deleteOne/{id}")
    @ApiOperation("根据主键删除数据")
    public ApiResult<Object> deleteOne(@PathVariable Long id) {
        // Removes the record by primary key, unlike updateDeleteFlag below; the response carries
        // no data.
        sysRocketMqConsumeFailLogService.deleteOne(id);
        return ApiResult.ok();
    }

    @DeleteMapping("/deleteBatch")
    @ApiOperation("批量删除")
    public ApiResult<Object> deleteBatch(@RequestBody List<Long> ids) {
        // The ids come from the request body rather than the path, so one call can cover several
        // records.
        sysRocketMqConsumeFailLogService.deleteBatch(ids);
        return ApiResult.ok();
    }

    @PutMapping("/updateDeleteFlag/{id}")
    @ApiOperation("逻辑删除")
    public ApiResult<Object> updateDeleteFlag(@PathVariable Long id) {
        // PUT rather than DELETE because the record is flagged as deleted, not removed.
        sysRocketMqConsumeFailLogService.updateDeleteFlag(id);
        return ApiResult.ok();
    }

}
