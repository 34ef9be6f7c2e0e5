/*
 * Serves HTTP endpoints under /sys/sysRocketMqConsumeLog for consume log records. The available
 * operations are id and key lookup, paged search, single and batch creation, physical deletion and
 * logical deletion. It matches the consume-fail log controller except that it has no resend
 * endpoint. Every handler delegates to the injected service and wraps the result in ApiResult,
 * mapping an empty lookup to NOT_FOUND.
 */
package com.dradanex.boot.compensate.controller;

import com.dradanex.boot.mq.compensate.model.vo.SysRocketMqConsumeLogVO;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogCreateParam;
import com.dradanex.boot.mq.compensate.param.SysRocketMqConsumeLogQueryParam;
import com.dradanex.boot.compensate.service.SysRocketMqConsumeLogService;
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

/**
 * @ClassName SysRocketMqConsumeLogController
 **/
@ResponseBody
@RequestMapping("/sys/sysRocketMqConsumeLog")
@Api(value = "架构补偿机制-消费记录", tags = "架构补偿机制-消费记录")
public class SysRocketMqConsumeLogController {

    /**
     * Sole collaborator; the handlers add only response wrapping around its calls.
     */
    @Autowired
    private SysRocketMqConsumeLogService sysRocketMqConsumeLogService;

    @GetMapping("/findIdOne/{id}")
    @ApiOperation("通过主键查询单条数据")
    ApiResult<SysRocketMqConsumeLogVO> findIdOne(@PathVariable Long id) {
        // A present VO becomes ok data. An empty Optional becomes fail(NOT_FOUND), so a missing id
        // never yields ok with null.
        return sysRocketMqConsumeLogService.findIdOne(id)
                .map(ApiResult::ok)
                .orElse(ApiResult.fail(ApiCode.NOT_FOUND));
    }

    @GetMapping("/findCodeOne/{key}")
    @ApiOperation("根据关键字段查询数据")
    public ApiResult<SysRocketMqConsumeLogVO> findCodeOne(@PathVariable String key) {
        // Key lookups follow the same Optional-to-ApiResult rule as findIdOne.
        return sysRocketMqConsumeLogService.findCodeOne(key)
                .map(ApiResult::ok)
                .orElse(ApiResult.fail(ApiCode.NOT_FOUND));
    }

    @PostMapping("/search")
    @ApiOperation("分页查询")
    public ApiResult<PagingVO<SysRocketMqConsumeLogVO>> search(@RequestBody SysRocketMqConsumeLogQueryParam param) {
        // The service's page is returned as is, so paging and filtering depend entirely on the
        // query param it receives.
        PagingVO<SysRocketMqConsumeLogVO> ret = sysRocketMqConsumeLogService.search(param);
        return ApiResult.ok(ret);
    }

    @PostMapping("/createOne")
    @ApiOperation("新增数据")
    public ApiResult<Object> createOne(@RequestBody SysRocketMqConsumeLogCreateParam param) {
        // The service's createOne result is returned as the response data without conversion.
        return ApiResult.ok(sysRocketMqConsumeLogService.createOne(param));
    }

    @PostMapping("/createBatch")
    @ApiOperation("批量新增数据")
    public ApiResult<Object> createBatch(@RequestBody List<SysRocketMqConsumeLogCreateParam> list) {
        // No empty-list or size check happens here; the list goes straight to the service.
        return ApiResult.ok(sysRocketMqConsumeLogService.createBatch(list));
    }

    @DeleteMapping("/deleteOne/{id}")
    @ApiOperation("根据主键删除数据")
    public ApiResult<Object> deleteOne(@PathVariable Long id) {
        // Physical delete by primary key; ok is sent whenever the service returns without
        // throwing.
        sysRocketMqConsumeLogService.deleteOne(id);
        return ApiResult.ok();
    }

    @DeleteMapping("/deleteBatch")
    @ApiOperation("批量删除")
    public ApiResult<Object> deleteBatch(@RequestBody List<Long> ids) {
        // The id list is read from the DELETE request body, so one call can cover several records.
        sysRocketMqConsumeLogService.deleteBatch(ids);
        return ApiResult.ok();
    }

    @PutMapping("/updateDeleteFlag/{id}")
    @ApiOperation("逻辑删除")
    public ApiResult<Object> updateDeleteFlag(@PathVariable Long id) {
        // Logical delete through PUT: the service flags the record, and ok carries no data.
        sysRocketMqConsumeLogService.updateDeleteFlag(id);
        return ApiResult.ok();
    }

}
