package com.dradanex.boot.excel.config.tmpl;

import com.dradanex.boot.common.param.FileInfoVO;
import com.dradanex.boot.excel.common.param.ImportRecordRespVO;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.resp.ExportResultRespVO;
import com.dradanex.cloudt.system.dto.resp.ImportRateRespVO;
import com.dradanex.cloudt.system.dto.resp.ImportResultRespVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 按模板导入导出数据的接口
 */
@Api(tags = "模板导入导出")
@RestController
@RequestMapping("/cloudt/core/tmpl")
class TmplDataController {

    private final TmplDataService tmplDataService;

    TmplDataController(TmplDataService tmplDataService) {
        this.tmplDataService = tmplDataService;
    }

    @ApiOperation("下载模板文件")
    @GetMapping("/{code}/file")
    public HttpEntity<StreamingResponseBody> downloadByCode(@PathVariable("code") String code) {
        return tmplDataService.downloadByCode(code);
    }

    @ApiOperation("导入数据")
    @PostMapping("/{code}/import")
    public ApiResult<ImportResultRespVO> importData(@PathVariable("code") String code, @RequestPart("file") MultipartFile file) {
        return tmplDataService.importData(code, file);
    }

    @ApiOperation("导出数据，请求体为查询参数")
    @PostMapping("/{code}/export")
    public ApiResult<ExportResultRespVO> exportData(@PathVariable("code") String code, @RequestBody(required = false) Map<String, Object> queryParam) {
        return tmplDataService.exportData(code, queryParam == null ? Map.of() : queryParam);
    }

    @ApiOperation("下载导出的文件")
    @GetMapping("/export/{id}/file")
    public HttpEntity<StreamingResponseBody> downloadExportFile(@PathVariable("id") Long id) {
        return tmplDataService.downloadExportFile(id);
    }

    @ApiOperation("获取导出文件的信息（含下载地址）")
    @GetMapping("/export/{id}/url")
    public ApiResult<FileInfoVO> getExportFileUrl(@PathVariable("id") Long id) {
        return tmplDataService.getExportFileUrl(id);
    }

    @ApiOperation("查询导入（或导出）进度")
    @GetMapping("/rate/{id}")
    public ApiResult<ImportRateRespVO> getRate(@PathVariable("id") Long id) {
        return tmplDataService.getRate(id);
    }

    @ApiOperation("查询导入导出记录")
    @GetMapping("/{code}/record")
    public ApiResult<List<ImportRecordRespVO>> queryRecord(@PathVariable("code") String code,
                                                            @RequestParam(name = "hours", required = false) Integer hours,
                                                            @RequestParam(name = "self", required = false) Boolean self) {
        return tmplDataService.queryRecord(code, hours, self);
    }
}
