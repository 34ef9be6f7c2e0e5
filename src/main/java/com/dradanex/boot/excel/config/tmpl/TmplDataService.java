/*
 * Runs template-driven Excel import and export: each request resolves a template by code,
 * validates it, takes a concurrency slot through fsmTmplSupport, saves a record and gets back a
 * record ID. An import parses the uploaded workbook, hands the rows to the service registered for
 * the code, and writes a failure report workbook for rejected rows. An export queries the first
 * page, checks the row limit, then passes paging and writing to TmplExportStrategyDelegate. Each
 * job runs in the request thread when its row count is at or below the template's async threshold,
 * and otherwise on the TaskExecutor. Whichever way it runs, it ends in afterImport, which writes
 * the result to the record and releases the slot. Progress, result-file codes and history are read
 * back through fsmTmplSupport and FileProvider.
 */
package com.dradanex.boot.excel.config.tmpl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.poi.excel.RowUtil;
import cn.hutool.poi.excel.cell.CellUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.exception.ExcelDataConvertException;
import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.write.handler.AbstractCellWriteHandler;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteTableHolder;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.annotation.BusinessObject;
import com.dradanex.boot.common.annotation.BusinessObjectOperation;
import com.dradanex.boot.common.constant.MimeTypeConstant;
import com.dradanex.boot.common.param.AbstractOrderQueryParam;
import com.dradanex.boot.common.param.FileByteVO;
import com.dradanex.boot.common.param.FileInfoVO;
import com.dradanex.boot.excel.common.param.ImportRecordDTO;
import com.dradanex.boot.excel.common.param.ImportRecordRespVO;
import com.dradanex.boot.excel.common.param.SheetLimitStrategy;
import com.dradanex.boot.excel.common.support.ExportedDataFormatter;
import com.dradanex.boot.excel.config.ExcelProperties;
import com.dradanex.boot.excel.config.tmpl.export.CostTime;
import com.dradanex.boot.excel.config.tmpl.export.ExportCostTime;
import com.dradanex.boot.excel.config.tmpl.export.ExportStrategyParam;
import com.dradanex.boot.excel.config.tmpl.export.SystemTmplDataSupport;
import com.dradanex.boot.excel.config.tmpl.export.strategy.TmplExportStrategyDelegate;
import com.dradanex.boot.excel.support.TmplDataExportWrapper;
import com.dradanex.boot.excel.util.ExcelImportUtil;
import com.dradanex.boot.excel.util.ExcelUtil;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.provider.FileProvider;
import com.dradanex.boot.util.ArrayUtil;
import com.dradanex.boot.util.DatetimeUtil;
import com.dradanex.boot.util.ExceptionsUtil;
import com.dradanex.boot.util.FileUtil;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.common.base.PagingVO;
import com.dradanex.cloudt.context.util.CollectionUtil;
import com.dradanex.cloudt.context.util.HttpServletUtil;
import com.dradanex.cloudt.system.dto.SysImportRateDTO;
import com.dradanex.cloudt.system.dto.SysTmplDTO;
import com.dradanex.cloudt.system.dto.req.RecordResultSaveDTO;
import com.dradanex.cloudt.system.dto.resp.ExportResultRespVO;
import com.dradanex.cloudt.system.dto.resp.ImportRateRespVO;
import com.dradanex.cloudt.system.dto.resp.ImportResultRespVO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.slf4j.Logger;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 导入导出功能实现
 */
class TmplDataService implements ApplicationRunner {

    private static final Logger logger = CloudtBootLoggerFactory.EXCEL.getLogger(TmplDataService.class);

    /**
     * Executor for all background work here: the startup call, the export row-count update, and
     * the asynchronous import and export jobs with their completion callbacks.
     */
    private final TaskExecutor taskExecutor;

    /**
     * Used for two things: turning the export query map into the service's parameter class, and
     * turning failed import rows into maps for the failure report.
     */
    private final ObjectMapper objectMapper;

    /**
     * Resolves the import service registered for a template code and answers whether one exists;
     * the result supplies sheet numbers, data type, step size and the import callbacks.
     */
    private final DataImportServiceFactory dataImportServiceFactory;

    /**
     * Resolves the export service for a template code; the result supplies the parameter type,
     * page size, file name, column sizes and the page query itself.
     */
    private final DataExportServiceFactory dataExportServiceFactory;

    /**
     * Writes the export workbook from the first page plus a data provider for later pages, and
     * returns the number of rows written.
     */
    private final TmplExportStrategyDelegate exportStrategyDelegate;

    private final ExcelProperties excelProperties;

    /**
     * Stores result and failure files and serves them by file code; file codes are what records
     * keep.
     */
    private final FileProvider fileProvider;

    /**
     * Backing store for templates, import/export records, cached progress and the concurrency
     * limiter; nearly every public method goes through it.
     */
    private final SystemTmplDataSupport fsmTmplSupport;

    /**
     * Formatters applied in list order to every exported page, including pages fetched later by
     * the export strategy.
     */
    private final List<ExportedDataFormatter> exportedDataFormatters;

    /**
     * Directory where failure report workbooks are created before upload; set once by initTempDir
     * in the constructor.
     */
    private File tempDir = null;

    public TmplDataService(ExcelProperties excelProperties,
                           FileProvider fileProvider,
                           SystemTmplDataSupport fsmTmplSupport,
                           DataImportServiceFactory dataImportServiceFactory,
                           DataExportServiceFactory dataExportServiceFactory,
                           TmplExportStrategyDelegate exportStrategyDelegate,
                           TaskExecutor taskExecutor,
                           ObjectMapper objectMapper, List<ExportedDataFormatter> exportedDataFormatters) {
        this.excelProperties = excelProperties;
        this.fileProvider = fileProvider;
        this.fsmTmplSupport = fsmTmplSupport;
        this.dataImportServiceFactory = dataImportServiceFactory;
        this.dataExportServiceFactory = dataExportServiceFactory;
        this.exportStrategyDelegate = exportStrategyDelegate;
        this.taskExecutor = taskExecutor;
        this.objectMapper = objectMapper;
        this.exportedDataFormatters = exportedDataFormatters;
        // Runs in the constructor so that a temp directory that cannot be created makes bean
        // creation fail, not the first import.
        initTempDir();
    }

    /**
     * Runs once the application has started. The work goes to the task executor so startup does
     * not wait for it. A failure there is only logged as a warning, and the future is not joined.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        // 清理未结束的导入导出记录
        CompletableFuture.runAsync(() -> fsmTmplSupport.updateResultForSysError("服务停止"), taskExecutor)
                .exceptionally(throwable -> {
                    logger.warn("处理未导入结束的失败：{}", ExceptionsUtil.getCauseMsg(throwable));
                    return null;
                });
    }

    /**
     * 初始化临时目录
     */
    private void initTempDir() {
        // Reuses the JVM's java.io.tmpdir; the directory is created only when missing, and a
        // failed mkdirs throws IllegalArgumentException.
        this.tempDir = new File(System.getProperty("java.io.tmpdir"));
        if (this.tempDir.exists()) {
            return;
        }
        if (!this.tempDir.mkdirs()) {
            throw new IllegalArgumentException("创建临时文件夹失败：" + tempDir.getAbsolutePath());
        }
    }

    /**
     * 通过模板编码获取模板文件下载<br/>
     *
     * @param code 模板编码
     * @return 文件下载流
     */
    public HttpEntity<StreamingResponseBody> downloadByCode(@NotBlank final String code) {
        // The returned file carries the template's bytes, MIME type, original name and size; a
        // failed call or a null payload falls back to a placeholder download.
        ApiResult<FileByteVO> tmplInfoResult = fsmTmplSupport.getTmplFileByCode(code);
        if (tmplInfoResult.isFailed() || tmplInfoResult.getData() == null) {
            logger.info("获取模板信息失败：{}", tmplInfoResult.getMsg());
            // Errors are still answered with HTTP 200: emptyFile sends an attachment named after
            // the prompt plus ".xlsx", whose bytes are the prompt text.
            return emptyFile("系统服务异常");
        }
        if (ArrayUtil.isEmpty(tmplInfoResult.getData().getBytes())) {
            return emptyFile("模板文件不存在或未配置");
        }
        final FileByteVO tmplInfo = tmplInfoResult.getData();
        // An unparsable or null MIME type falls back to application/octet-stream so the response
        // always has a content type.
        MediaType contentType = ObjUtil.defaultIfNull(MimeTypeConstant.parseMediaType(tmplInfo.getMimeType()), MediaType.APPLICATION_OCTET_STREAM);
        ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
                .filename(tmplInfo.getOriginalName(), StandardCharsets.UTF_8)
                .build();

        return ResponseEntity.ok()
                .contentType(contentType)
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
                .contentLength(tmplInfo.getFileSize())
                .body(outputStream -> {
                    // The headers have already been committed when this runs, so a copy failure
                    // can only be logged.
                    try {
                        StreamUtils.copy(tmplInfo.getBytes(), outputStream);
                    } catch (Exception e) {
                        logger.error("下载模板文件异常：", e);
                    }
                });
    }

    /**
     * 数据导入入口
     *
     * @param code     模板编码
     * @param dataFile 导入的数据文件
     * @return 结果
     */
    public ApiResult<ImportResultRespVO> importData(@NotBlank String code, @NotNull MultipartFile dataFile) {
        // Throws, not returns a failure, when the template is invalid, no slot is free or the
        // record cannot be saved; those paths never reach afterImport.
        final PreparationResult prepareResult = prepareForDeal(code, null, dataFile);
        final SysTmplDTO tmplDTO = prepareResult.getTmplWrapper().getTmplDTO();
        final Long recordId = prepareResult.getRecordId();
        // Looked up by the request's code; validateBeforeDeal has already confirmed via isSupport
        // that such a service exists.
        final DataImportServiceFactory.ServiceMetaData dataImportService = dataImportServiceFactory.getDataImportService(code);

        // 开始导入数据
        ImportResultRespVO respVO = null;
        try {
            // Returns with sync=true once the whole import is done, or with sync=false and the
            // record ID while a background task runs the import.
            respVO = startImport(recordId, tmplDTO, dataFile, dataImportService);
        } catch (Exception exception) {
            logger.error("导入失败", exception);
            // Any failure in parsing, the row limit, the beforeImport check or the temp-file copy
            // is written to the record as a failure with zero successes; this also releases the
            // concurrency slot.
            afterImport(tmplDTO, recordId, 0L, ExceptionsUtil.getCauseMsg(exception), null, null);
            return ApiResult.fail(ExceptionsUtil.normalize(exception, "导入失败").getMessage());
        }

        // For a synchronous import the record is closed here with the success count; for an
        // asynchronous one the completion callback in startImport does it.
        if (Boolean.TRUE.equals(respVO.getSync())) {
            // 更新记录结果
            afterImport(tmplDTO, recordId,
                    ObjectUtil.defaultIfNull(respVO.getSyncResult().getNumSuccess(), 0).longValue(),
                    null, respVO.getSyncResult().getFailMsgCustom(), null);
            // 返回结果
            return ApiResult.ok(respVO);
        } else {
            // 异步不用更新结果，返回importId用来查询
            return ApiResult.ok(respVO);
        }
    }

    /**
     * ExportCostTime collects prepare, query and write timings, which afterImport stores in the
     * record as a short summary.
     */
    public ApiResult<ExportResultRespVO> exportData(@NotBlank String code, Map<String, Object> queryParam) {
        // 创建耗时统计
        final ExportCostTime costTime = ExportCostTime.getInstance();
        // The prepare timer covers template lookup, validation and record saving, and is stopped
        // in startExport just before the first page is queried.
        costTime.getPrepare().start();

        // 通过模板编码查找模板，并进行有效性判断
        final PreparationResult prepareResult = prepareForDeal(code, queryParam, null);
        final SysTmplDTO tmplDTO = prepareResult.getTmplWrapper().getTmplDTO();
        final Long recordId = prepareResult.getRecordId();
        // Template resolution and record saving have already succeeded by this point, so the
        // service is looked up only for a request that passed validation.
        final DataExportServiceFactory.ServiceMetaData dataExportService = dataExportServiceFactory.getDataExportService(code);
        // 未找到模板，用默认的
        if (tmplDTO.getId() == null || -1L == tmplDTO.getId()) {
            if (dataExportService.applyIsRequiredTmpl()) {
                return ApiResult.fail("模板不存在或已禁用");
            }
            logger.info("使用默认导出模板：{}", code);
        }

        // Needs a current HTTP request; called from a thread without one, the Assert throws before
        // any data is queried.
        setBusinessObject(dataExportService);

        // 开始导出
        AnalyseResult result;
        try {
            // Queries the first page, picks sync or async, and returns the total row count and the
            // mode chosen.
            result = startExport(recordId, prepareResult.getTmplWrapper(), queryParam, dataExportService, costTime);
        } catch (Exception exception) {
            logger.error("导出失败", exception);
            // Uses the root cause's message for the record, while the caller sees the
            // BusinessException message only; other exception types get the generic text alone.
            afterImport(tmplDTO, recordId, 0L, ExceptionUtil.getRootCause(exception).getMessage(), null, costTime);
            return ApiResult.fail("导出失败" + (exception instanceof BusinessException ? "，" + exception.getMessage() : ""));
        }
        // For an asynchronous export, the caller uses the returned record ID to poll progress and
        // later fetch the file.
        return ApiResult.ok(new ExportResultRespVO(result.getSync(), recordId, result.getTotal()));
    }

    /**
     * 下载导出结果文件
     *
     * @param id 导出记录ID
     * @return 导出的数据文件
     */
    public HttpEntity<StreamingResponseBody> downloadExportFile(Long id) {
        // 查询导出文件编码
        String code = getExportFileCode(id);
        // A blank code means no file was linked within the retries of getExportFileCode; the
        // caller still gets a 200 attachment whose content is the failure text.
        if (CharSequenceUtil.isBlank(code)) {
            logger.error("下载导出记录{}的文件失败，文件不存在", id);
            final byte[] notFound = "导出失败"
                    .getBytes(StandardCharsets.UTF_8);
            final ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
                    .filename("导出失败.xlsx", StandardCharsets.UTF_8)
                    .build();
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
                    .contentLength(notFound.length)
                    .body(outputStream -> {
                        try {
                            StreamUtils.copy(notFound, outputStream);
                        } catch (Exception e) {
                            logger.error("下载资源文件异常：", e);
                        }
                    });
        }

        // Download headers and streaming are left entirely to the file provider.
        return fileProvider.download(code, null);
    }


    /**
     * 获取导出文件链接地址
     *
     * @param id 导出记录ID
     * @return 导出文件地址
     */
    public ApiResult<FileInfoVO> getExportFileUrl(Long id) {
        // May block the request thread for several seconds, because getExportFileCode sleeps
        // between its retries.
        String code = getExportFileCode(id);
        if (CharSequenceUtil.isBlank(code)) {
            logger.error("下载导出记录{}的文件失败，文件不存在", id);
            throw new BusinessException("未获取到导出的文件，请稍后再试");
        }

        // A record can hold a file code whose file the provider no longer has; that case is
        // reported separately from a missing code.
        FileInfoVO fileInfo = fileProvider.get(code);
        if (fileInfo == null) {
            logger.error("下载导出记录{}的文件失败，文件不存在: {}", id, code);
            throw new BusinessException("下载导出文件失败，请重新导出");
        }

        return ApiResult.ok(fileInfo);
    }

    /**
     * 获取导入进度
     *
     * @param id 导入ID
     * @return 进度结果
     */
    public ApiResult<ImportRateRespVO> getRate(Long id) {
        // Reads the cache first and falls back to the persisted record; a lookup exception is
        // reported as a failed query, not as a missing record.
        SysImportRateDTO rateDTO = null;
        try {
            // 先从缓存中取导入进度，取不到再查询
            rateDTO = fsmTmplSupport.getImportRateFromCache(id);
            if (rateDTO == null) {
                rateDTO = fsmTmplSupport.getImportRate(id);
            }
        } catch (Exception exception) {
            logger.error("查询进度失败", exception);
            return ApiResult.fail("查询进度失败");
        }
        if (rateDTO == null) {
            return ApiResult.fail("记录不存在");
        }

        ImportRateRespVO respVO = new ImportRateRespVO();
        respVO.setFinish(rateDTO.getFinish());

        respVO.setTotal(rateDTO.getTotal());

        // 判断导入是否完成
        if (Boolean.TRUE.equals(rateDTO.getFinish()) || ObjectUtil.equals(rateDTO.getTotal(), rateDTO.getCount())) {
            // Finished or fully counted jobs report count = total and 100% even if the cached
            // count lags behind.
            respVO.setCount(rateDTO.getTotal());
            respVO.setFinish(true);
            respVO.setRate("100%");
        } else {
            // Null count counts as 0 and null total as 1, so the division below cannot fail on
            // nulls.
            final long count = ObjectUtil.defaultIfNull(rateDTO.getCount(), 0).longValue();
            final long total = ObjectUtil.defaultIfNull(rateDTO.getTotal(), 1).longValue();
            respVO.setCount(rateDTO.getCount());
            // Percentage is truncated, not rounded: count 37 of total 120 gives 30.83, reported as
            // "30%".
            respVO.setRate(BigDecimal.valueOf(count * 1.0 / total * 100).setScale(0, RoundingMode.DOWN) + "%");
        }
        respVO.setNumSuccess(rateDTO.getNumSuccess());
        respVO.setFailFileCode(rateDTO.getFailFileCode());
        respVO.setFailMsgCustom(rateDTO.getFailMsgCustom());

        return ApiResult.ok(respVO);
    }

    /**
     * 查询导入导出记录
     *
     * @param tmplCode 模板编码
     * @param hours    距今多少小时内
     * @param self     是否只查询本人的导入导出记录
     * @return 匹配的记录
     */
    public ApiResult<List<ImportRecordRespVO>> queryRecord(@NotBlank String tmplCode, Integer hours, Boolean self) {
        // 只取最近{hours}的记录
        List<ImportRecordDTO> recordDtoList = fsmTmplSupport.queryRecord(tmplCode, hours, self);
        // Returns an empty list, not a failure, when no record matches the code, hours and self
        // filter.
        if (CollUtil.isEmpty(recordDtoList)) {
            return ApiResult.ok(Collections.emptyList());
        }

        // 根据文件编码获取文件信息
        final List<String> fileCodes = recordDtoList.stream()
                .flatMap(t -> Stream.of(t.getFileCode(), t.getFailFileCode()))
                .filter(StringUtils::hasText)
                .collect(Collectors.toList());
        // Collects both result and failure file codes from every record and looks them all up in
        // one provider call.
        Map<String, FileInfoVO> fileInfoMap = null;
        if (CollUtil.isNotEmpty(fileCodes)) {
            List<FileInfoVO> fileInfoResult = fileProvider.getList(fileCodes);
            if (CollUtil.isNotEmpty(fileInfoResult)) {
                // Keyed by file code, and the first entry wins when the provider returns a code
                // twice.
                fileInfoMap = fileInfoResult.stream().collect(Collectors.toMap(FileInfoVO::getFileCode, t -> t, (t1, t2) -> t1));
            }
        }
        // Keeps the lookups below free of null checks when there are no codes or the provider
        // returned nothing.
        fileInfoMap = fileInfoMap == null ? Collections.emptyMap() : fileInfoMap;

        // 属性转换
        Map<String, FileInfoVO> finalFileInfoMap = fileInfoMap;
        List<ImportRecordRespVO> respVoList = recordDtoList.stream().map(t -> {
            ImportRecordRespVO respVO = new ImportRecordRespVO();
            respVO.setId(t.getId());
            respVO.setUserName(t.getUserName());
            // 获取文件地址
            respVO.setFileInfo(t.getFileCode() == null ? null : finalFileInfoMap.get(t.getFileCode()));
            respVO.setTimeImport(t.getTimeImport());
            respVO.setTimeFinish(t.getTimeFinish());
            respVO.setFinish(t.getFinish());
            respVO.setNumTotal(t.getNumTotal());
            respVO.setNumSuc(t.getNumSuc());
            // 获取失败文件地址
            respVO.setFailFileInfo(t.getFailFileCode() == null ? null : finalFileInfoMap.get(t.getFailFileCode()));
            respVO.setFailReason(t.getFailReason());
            respVO.setFailMsgCustom(t.getFailMsgCustom());
            return respVO;
        }).collect(Collectors.toList());
        return ApiResult.ok(respVoList);
    }

    /**
     * 查询导出文件的文件编码。<br />
     * 获取不到时会重试，最多尝试5次，总时长不超过1分钟
     *
     * @param id 导出记录ID
     * @return 文件编码
     */
    private String getExportFileCode(Long id) {
        // Counter shared with the predicate below; it counts queries, while retry separately
        // counts the seconds to sleep.
        AtomicInteger times = new AtomicInteger(1);

        // 多次尝试，避免文件上传异步延时
        return retry(
                // 查询导出记录的文件编码
                () -> fsmTmplSupport.getRecordFileCode(id),
                c -> {
                    // 如果获取到文件编码，结束
                    if (CharSequenceUtil.isNotBlank(c)) {
                        return true;
                    }
                    // 最多尝试5次
                    if (times.getAndAdd(1) >= 5) {
                        // getAndAdd returns the value before incrementing, so the fifth blank
                        // result ends the loop. Trace: queries 1 to 4 are blank and sleep 1, 2, 3
                        // and 4 seconds, so at most five queries are made after about 10 seconds
                        // of waiting, well under the one-minute cap.
                        return true;
                    }
                    return false;
                },
                Duration.ofMinutes(1)
        );
    }

    /**
     * 设置业务对象，以控制代码后续流程执行是否需要记录操作记录
     *
     * @param dataExportService 数据导出服务
     */
    private void setBusinessObject(DataExportServiceFactory.ServiceMetaData dataExportService) {
        // 设置业务对象及业务操作注解，供记录业务操作日志时使用
        HttpServletRequest request = HttpServletUtil.currentRequest();
        // The attributes are read from the annotations on the resolved export class and method;
        // when an annotation is absent, nothing is set.
        Assert.notNull(request, "Request为空");
        // The annotation is read from the export class, and a missing annotation simply leaves the
        // request attribute unset.
        final BusinessObject businessObject = dataExportService.getDataExportClass().getAnnotation(BusinessObject.class);
        final BusinessObjectOperation businessObjectOperation = dataExportService.getMethod().getAnnotation(BusinessObjectOperation.class);
        if (businessObjectOperation != null) {
            request.setAttribute("cloudt-businessObject-operation", businessObjectOperation);
        }
        if (businessObject != null) {
            request.setAttribute("cloudt-businessObject", businessObject);
        }
    }

    /**
     * Builds the error download used by downloadByCode: status 200, octet-stream, file name
     * "<prompt>.xlsx", and the UTF-8 bytes of the prompt as the body.
     */
    private HttpEntity<StreamingResponseBody> emptyFile(String prompt) {
        final byte[] contents = prompt.getBytes(StandardCharsets.UTF_8);
        final ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
                .filename(prompt + ".xlsx", StandardCharsets.UTF_8)
                .build();

        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
                .contentLength(contents.length)
                .body(outputStream -> {
                    try {
                        StreamUtils.copy(contents, outputStream);
                    } catch (Exception e) {
                        logger.error("下载模板文件异常：", e);
                    }
                });
    }

    /**
     * 查找导出的模板时，如果找不到模板，创建默认模板
     *
     * @param tmplCode 数据模板编码
     * @return 默认导出模板
     */
    private SysTmplDTO createDefaultExportTmplDTO(String tmplCode) {
        // The ID is left null, which is how exportData recognises this template.
        final SysTmplDTO tmplDTO = new SysTmplDTO();
        tmplDTO.setName("默认模板");
        tmplDTO.setCode(tmplCode);
        tmplDTO.setFileCode(null);

        tmplDTO.setExport(true);

        // Head row and field-type row both point at row 2.
        tmplDTO.setHeadRow(2);
        tmplDTO.setFieldTypeRow(2);
        tmplDTO.setEnabled(true);
        // -1 turns off the per-request row limit in startExport.
        tmplDTO.setDataLimitPer(-1);
        // Totals up to 20 rows export synchronously; 21 or more go to the task executor.
        tmplDTO.setAsyncThreshold(20);
        // Passed with the template to fsmTmplSupport.updateLimiter as its concurrency setting.
        tmplDTO.setConcurrentLimit(50);

        tmplDTO.setAttributes(Collections.emptyList());
        tmplDTO.setAttributeTitles(Collections.emptyList());
        tmplDTO.setAttributeFields(Collections.emptyList());

        // 设置工作簿行数限制，默认100W、分Sheet导出
        tmplDTO.setExportSheetLimit(1000000);
        // Stored as the enum name; at most 1,000,000 rows per sheet before the strategy named
        // NEW_SHEET applies.
        tmplDTO.setExportSheetStrategy(SheetLimitStrategy.NEW_SHEET.name());

        return tmplDTO;
    }

    /**
     * 开始数据导入导出的准备工作<br />
     * 通过模板编码找到模板，导出时找不到模板则使用默认模板；校验模板后保存导入导出记录
     *
     * @param tmplCode    数据模板编码
     * @param queryParam  导出参数（用于对条件参数做校验）
     * @param importFiles 导入文件（用于对文件内容做校验，如文件大小等）
     * @return 处理结果wrapper和数据导入导出记录ID
     */
    private PreparationResult prepareForDeal(@NotBlank String tmplCode, Map<String, Object> queryParam, MultipartFile importFiles) {
        // 获取模板配置对象
        SysTmplDTO tmplDTO = fsmTmplSupport.getTmplByCode(tmplCode);
        // A null importFiles marks an export request, so a missing template is replaced by a
        // default only for exports; an import with no template stays null.
        if (tmplDTO == null && importFiles == null) {
            // 导出没有导出模板时，创建一个默认的模板
            tmplDTO = createDefaultExportTmplDTO(tmplCode);
        }
        // The wrapper is built before validation; it keeps the template, the query map and the
        // support object for the export strategy.
        final TmplDataExportWrapper tmplWrapper = new TmplDataExportWrapper(tmplDTO, queryParam, fsmTmplSupport);

        // 对模板进行校验
        final String msg = validateBeforeDeal(tmplDTO, queryParam, importFiles);
        // A non-blank message fails the request with IllegalArgumentException carrying that
        // message; by then validateBeforeDeal has taken a limiter slot only if every other check
        // passed.
        Assert.isTrue(CharSequenceUtil.isBlank(msg), msg);

        // 数据导入导出记录表
        Long recordId = null;
        try {
            // The record ID returned here is what every later step updates: row counts, progress,
            // result files and the final outcome.
            recordId = saveRecord(tmplCode, importFiles, queryParam);
        } catch (Exception exception) {
            // Picks the wrapping message from the template's export flag, so the caller sees an
            // export or import wording.
            boolean isExport = Boolean.TRUE.equals(tmplDTO.getExport());
            throw ExceptionsUtil.normalize(exception, isExport ? "导出数据异常" : "导入数据异常");
        }

        return new PreparationResult(tmplWrapper, recordId);
    }

    /**
     * 处理数据之前，对模板、数据文件等进行验证
     *
     * @param tmplDTO    模板配置对象
     * @param queryParam 导出参数（用于对条件参数做校验）
     * @param importFile 导入文件（用于对文件内容做校验，如文件大小等）
     * @return 错误提示，可为空，不为空表示存在错误
     */
    private String validateBeforeDeal(SysTmplDTO tmplDTO, Map<String, Object> queryParam, MultipartFile importFile) {
        // A null template passes unchecked here, because checks apply only to a template that
        // exists.
        if (tmplDTO == null) {
            // 未找到导出模板时生成默认
            return null;
        }
        // 模板是否启用
        if (Boolean.FALSE.equals(tmplDTO.getEnabled())) {
            // Only an explicit FALSE disables a template; a null enabled flag passes.
            return "模板或已禁用";
        }
        // A template with no attribute fields is rejected before any service lookup or limiter
        // call.
        if (CollUtil.isEmpty(tmplDTO.getAttributeFields())) {
            // 没有找到数据字段（模板列的需要导入或导出的数据字段），模板有误
            return "模板无效，未发现数据字段，请联系管理员重新配置";
        }
        // A null export flag counts as an import, which then requires a file.
        final boolean export = Boolean.TRUE.equals(tmplDTO.getExport());
        // 对应模板有无具体的服务实现导入或导出
        if (export) {
            // The export and import service factories are checked separately, so a code can be
            // registered for one and not the other.
            if (!dataExportServiceFactory.isSupport(tmplDTO.getCode())) {
                return "未发现有效的数据导出服务，请确认模板编码是否正确";
            }
        } else {
            // 导入数据，文件不能为空
            Assert.notNull(importFile, "根据导入模板" + tmplDTO.getCode() + "导入数据时未发现有效导入文件");
            // A missing file throws IllegalArgumentException here and is not returned as a
            // message.
            if (!dataImportServiceFactory.isSupport(tmplDTO.getCode())) {
                return "未发现有效的数据导入服务，请确认模板编码是否正确";
            }
        }

        // 限流
        if (!fsmTmplSupport.updateLimiter(tmplDTO, true)) {
            // The limiter is taken last, so requests rejected by the earlier checks never hold a
            // slot; afterImport releases it with updateLimiter(tmpl, false).
            return "当前访问用户过多，请稍后再试";
        }

        // Null means valid; prepareForDeal asserts the message is blank.
        return null;
    }

    /**
     * 保存导入导出记录
     *
     * @param tmplCode   模板编码
     * @param dataFile   导入的数据文件，导出该值可空
     * @param queryParam 导出的查询参数，导入该值可空
     * @return 导入记录ID
     */
    private Long saveRecord(String tmplCode, MultipartFile dataFile, Map<String, Object> queryParam) {
        // Both kinds of record go through this one call; an import passes its file with a null
        // query map, and an export passes its query map with a null file.
        return fsmTmplSupport.saveRecord(tmplCode, dataFile, queryParam);
    }

    /**
     * 更新导入导出结果
     *
     * @param tmplDTO      导入模板
     * @param recordId     导入记录ID
     * @param numSuc       导入成功数量
     * @param failMsg      导入失败的提示，如果为空表示导入成功
     * @param costTime     耗时，导出时统计，其他不统计
     * @param customTipMsg 自定义错误提示
     */
    private void afterImport(SysTmplDTO tmplDTO, Long recordId, Long numSuc, String failMsg, String customTipMsg, CostTime costTime) {
        // Overload for callers with no result file; it passes null as the file.
        afterImport(tmplDTO, recordId, numSuc, failMsg, customTipMsg, null, costTime);
    }

    /**
     * 更新导入导出结果（file参数可以置空）
     *
     * @param tmplDTO      导入模板
     * @param recordId     导入记录ID
     * @param numSuc       导入成功数量
     * @param failMsg      导入失败的提示，如果为空表示导入成功
     * @param file         结果文件，上传后删除
     * @param costTime     耗时，导出时统计，其他不统计
     * @param customTipMsg 自定义错误提示
     */
    private void afterImport(SysTmplDTO tmplDTO, Long recordId, Long numSuc, String failMsg, String customTipMsg, File file, CostTime costTime) {
        // Without a record ID the outcome is only logged. The limiter slot is released after
        // either branch, so every finished import or export must reach this method exactly once to
        // keep slots balanced.
        if (recordId != null) {
            // 文件上传
            String fileCode = uploadImportFile(file);
            // 更新结果
            RecordResultSaveDTO importResultDTO = RecordResultSaveDTO.builder()
                    .recordId(recordId)
                    .success(CharSequenceUtil.isBlank(failMsg))
                    .numSuc(numSuc)
                    .failMsg(failMsg)
                    .customTipMsg(customTipMsg)
                    .fileCode(fileCode)
                    .costTimeInfo(costTime == null ? null : costTime.shortSummary())
                    .build();

            // Success is derived from failMsg alone: a blank message means success whatever numSuc
            // is, and numSuc may be null when a synchronous export failed.
            logger.info("导入导出结束：{}，{}，{}", recordId, importResultDTO.getSuccess(), importResultDTO.getCostTimeInfo());

            // 更新记录表
            fsmTmplSupport.updateImportResult(importResultDTO);
        } else {
            // 没有记录ID，无法更新记录，记录错误日志
            logger.error("更新导入导出记录结果失败：{}", failMsg);
        }
        // 更新限流
        fsmTmplSupport.updateLimiter(tmplDTO, false);
    }

    /**
     * 上传导入导出结果文件
     *
     * @param file 导出文件信息
     * @return 文件编码，下载时时使用
     */
    private String uploadImportFile(File file) {
        // Null means there is no result file, so nothing is uploaded and the record gets no file
        // code.
        if (file == null) {
            return null;
        }
        // 文件上传
        FileInfoVO uploadResult = fileProvider.upload(file);
        // 上传后删除文件
        file.delete();

        // The local file is deleted before the upload result is checked, so a failed upload leaves
        // no local copy.
        if (uploadResult != null) {
            return uploadResult.getFileCode();
        } else {
            logger.error("上传导入导出结果文件失败：{}", uploadResult);
            return null;
        }
    }

    /**
     * 获取导入导出数据并基础校验
     *
     * @param tmplDTO           导入导出模板信息
     * @param dataFile          数据文件
     * @param dataImportService 数据导入导出服务
     * @return 解析到的数据列表
     */
    private List<? extends Serializable> analyseData(SysTmplDTO tmplDTO, MultipartFile dataFile, DataImportServiceFactory.ServiceMetaData dataImportService) {
        // 数据解析
        Set<Integer> sheetNos = dataImportService.applyGetSheetNos();
        // 如果子类没指定导入哪个表格，取模板配置
        if (CollUtil.isEmpty(sheetNos) && CollUtil.isNotEmpty(tmplDTO.getSheetNoList())) {
            // Sheets named by the import service take precedence; the template's sheet list is
            // used only when the service names none.
            sheetNos = new HashSet<>(tmplDTO.getSheetNoList());
        }
        try {
            // Reads every row into memory at once, starting after headRow; a null sheet set is
            // passed on to ExcelImportUtil as is.
            return (List<? extends Serializable>) ExcelImportUtil.instance(dataFile.getInputStream())
                    .headRow(tmplDTO.getHeadRow())
                    .dataType(dataImportService.applyGetDataType(), tmplDTO.getAttributeFields())
                    .sheetNo(sheetNos)
                    .readAllSync();
        } catch (Exception e) {
            // Only BusinessException messages are shown to the user; other causes give the bare
            // "解析导入数据失败" prefix.
            String msg = e instanceof BusinessException ? e.getMessage() : null;
            // A conversion error is given the cell position instead of its raw message.
            if (e instanceof ExcelDataConvertException) {
                msg = obtainExceptionMsg((ExcelDataConvertException) e);
            }

            // The original exception is kept as the cause, so the stack trace survives in the
            // logs.
            throw new BusinessException("解析导入数据失败" + (msg == null ? "" : "," + msg), e);
        }
    }

    /**
     * Builds a 1-based cell location when EasyExcel reports both indices: row index 4 and column
     * index 2 become "第5行第3列解析失败：" followed by the original message.
     */
    private String obtainExceptionMsg(ExcelDataConvertException e) {
        String msg = e.getMessage();
        if (e.getRowIndex() != null && e.getColumnIndex() != null) {
            msg = "第" + (e.getRowIndex() + 1) + "行第" + (e.getColumnIndex() + 1) + "列解析失败：" + msg;
        }
        return msg;
    }

    /**
     * 开始导出数据
     *
     * @param recordId          导入记录ID
     * @param tmplWrapper       模板包装对象
     * @param queryParam        导出查询参数
     * @param dataExportService 导出服务
     * @param costTime          耗时统计
     * @return 导出的数据量及是否同步导出
     */
    private AnalyseResult startExport(Long recordId,
                                      TmplDataExportWrapper tmplWrapper,
                                      Map<String, Object> queryParam,
                                      DataExportServiceFactory.ServiceMetaData dataExportService,
                                      ExportCostTime costTime) {
        // 转换查询参数，先查询第一页数据
        AbstractOrderQueryParam param = convertParam(queryParam, dataExportService.applyGetParamType());
        // 分页大小
        final int pageSize = dataExportService.applyGetPageSize();

        // 设置查询页码及翻页大小
        param.setCurrent(1);
        // Page size comes from the export service, and write2Excel passes it on so later pages use
        // the same size.
        param.setSize(pageSize);

        // The prepare timer started in exportData stops here, so the first query is timed by
        // itself.
        costTime.getPrepare().stop();
        costTime.getQueryData().start();
        final PagingVO<Serializable> queryResult = queryExportData(dataExportService, param);
        costTime.getQueryData().stop();
        // A null page or a total of zero fails the export before any workbook is written.
        if (queryResult == null || queryResult.getTotal() == 0) {
            // 数据量为0，导出数据为空
            throw new BusinessException("没有符合条件的数据");
        }
        final SysTmplDTO tmplDTO = tmplWrapper.getTmplDTO();
        // A null limit is treated as -1, meaning no limit.
        final int limit = ObjectUtil.defaultIfNull(tmplDTO.getDataLimitPer(), -1);
        // -1 表示不限制
        if (limit != -1) {
            // 检查数据量，只允许导出固定大小的数据
            if (queryResult.getTotal() > limit) {
                // The limit is checked against the query's total count, not the first page, so the
                // whole export is refused.
                throw new BusinessException("每次最多允许导出" + limit + "条");
            }
        }
        // 更新数据量
        CompletableFuture.runAsync(() -> fsmTmplSupport.updateImportNum(recordId, queryResult.getTotal()), taskExecutor);

        // 异步阈值为null或-1时同步导出
        boolean sync = tmplDTO.getAsyncThreshold() == null
                || tmplDTO.getAsyncThreshold() == -1
                || queryResult.getTotal() <= tmplDTO.getAsyncThreshold();

        // Total 20 with threshold 20 runs synchronously; total 21 goes to exportAsync and returns
        // straight away.
        if (sync) {
            // 同步导出
            exportSync(recordId, tmplWrapper, queryResult, param, dataExportService, costTime);
            return new AnalyseResult(queryResult.getTotal(), true);
        } else {
            // 异步导出
            exportAsync(recordId, tmplWrapper, queryResult, param, dataExportService, costTime);
            return new AnalyseResult(queryResult.getTotal(), false);
        }
    }

    /**
     * 开启异步处理任务
     *
     * @param recordId          导入记录ID
     * @param tmplWrapper       模板包装对象
     * @param pageData          第一页数据
     * @param queryParam        导出查询参数
     * @param dataExportService 导出服务
     * @param <P>               查询参数类型，必须是导出对象
     * @param costTime          耗时统计
     * @param <R>               导出数据类型
     */
    private <R extends Serializable, P extends AbstractOrderQueryParam> void exportAsync(Long recordId,
                                                                                        TmplDataExportWrapper tmplWrapper,
                                                                                        PagingVO<R> pageData,
                                                                                        P queryParam,
                                                                                        DataExportServiceFactory.ServiceMetaData dataExportService,
                                                                                        ExportCostTime costTime) {
        // Runs the whole write on the task executor; the caller already has its response with
        // sync=false.
        CompletableFuture.supplyAsync(() -> write2Excel(false, recordId, tmplWrapper, pageData, queryParam, dataExportService, costTime), taskExecutor)
                .whenComplete((ret, throwable) -> {
                    // 无论异步导出是否成功，都清除
                    fsmTmplSupport.removeRate(recordId);

                    // On success ret is the row count from the strategy. On failure the root
                    // cause's message goes to the record. Progress is removed first in both cases.
                    if (throwable == null) {
                        afterImport(tmplWrapper.getTmplDTO(), recordId, ret, null, null, costTime);
                    } else {
                        afterImport(tmplWrapper.getTmplDTO(), recordId, 0L, ExceptionUtil.getRootCause(throwable).getMessage(), null, costTime);
                        logger.error("导出数据时出现异常：", throwable);
                    }
                });
    }

    /**
     * 同步导出数据
     *
     * @param recordId  导入记录ID
     * @param tmplWrapper 模板包装对象
     * @param pageData 第一页数据
     * @param queryParam 导出查询参数
     * @param dataExportService 导出服务
     * @param costTime  耗时统计
     * @param <R>       导出数据类型，可以使用Map，直接获取解析后的数据
     * @param <P>       查询参数类型，必须是导出对象
     */
    private <R extends Serializable, P extends AbstractOrderQueryParam> void exportSync(Long recordId,
                                                                                       TmplDataExportWrapper tmplWrapper,
                                                                                       PagingVO<R> pageData,
                                                                                       P queryParam,
                                                                                       DataExportServiceFactory.ServiceMetaData dataExportService,
                                                                                       ExportCostTime costTime) {
        // Stays null if writing fails; afterImport then stores a null success count with the
        // message.
        Long num = null;
        String msg = null;
        try {
            // Errors are logged and stored in the record rather than rethrown, so exportData still
            // answers ok with sync=true; the record carries the failure.
            num = write2Excel(true, recordId, tmplWrapper, pageData, queryParam, dataExportService, costTime);
        } catch (Exception e) {
            logger.error("同步导出异常：", e);
            msg = e.getMessage();
        }
        // Releases the concurrency slot and saves the cost summary, whether or not the write
        // succeeded.
        afterImport(tmplWrapper.getTmplDTO(), recordId, num, msg, null, costTime);
    }

    /**
     * Shared by both export modes. It packs everything the strategy needs into ExportStrategyParam
     * and runs it. The data provider calls back into queryExportData, so every later page also
     * passes through the formatters. Any failure is wrapped in BusinessException.
     */
    private <R extends Serializable, P extends AbstractOrderQueryParam> Long write2Excel(final boolean sync,
                                                                                        Long recordId,
                                                                                        TmplDataExportWrapper tmplWrapper,
                                                                                        PagingVO<R> pageData,
                                                                                        P queryParam,
                                                                                        DataExportServiceFactory.ServiceMetaData dataExportService,
                                                                                        ExportCostTime costTime) {
        costTime.getPrepare().start();
        // The file name is the service's own name when it is not blank, otherwise the template
        // name.
        final ExportStrategyParam<R, P> param = new ExportStrategyParam<R, P>()
                .setSync(sync)
                .setImportId(recordId)
                .setTmplExportWrapper(tmplWrapper)
                .setFirstPageData(pageData)
                .setQueryParam(queryParam)
                .setDataProvider(p -> queryExportData(dataExportService, p))
                .setExportFileName(CharSequenceUtil.blankToDefault(dataExportService.applyGetExportFileName(), tmplWrapper.getTmplDTO().getName()))
                .setColWidth(dataExportService.applyGetColWidth())
                .setRowHeight(dataExportService.applyGetRowHeight())
                .setPageSize(queryParam.getSize())
                .setCostTime(costTime);
        try {
            // The count returned here becomes numSuc in the record.
            return exportStrategyDelegate.export(param);
        } catch (Exception e) {
            throw new BusinessException("导出数据异常", e);
        }
    }

    /**
     * 查询导出数据
     *
     * @param dataExportService 数据导出服务
     * @param queryParam        查询参数
     * @param <P>               查询参数类型
     * @param <R>               数据类型
     * @return 查询结果
     */
    private <P extends AbstractOrderQueryParam, R extends Serializable> PagingVO<R> queryExportData(DataExportServiceFactory.ServiceMetaData dataExportService, P queryParam) {
        // Whether the service's records are produced by reflection is set by the excel properties;
        // only an explicit TRUE enables it.
        final PagingVO<R> pageData = dataExportService.applyExport(queryParam, Boolean.TRUE.equals(excelProperties.getUseReflect()));
        // 数据提供者格式化数据
        if (!pageData.isEmpty() && !exportedDataFormatters.isEmpty()) {
            // The formatters' return values are not used, so a formatter can only act on the
            // record list it receives. Only BusinessException is caught; other runtime exceptions
            // end the page query.
            for (ExportedDataFormatter exportedDataFormatter : exportedDataFormatters) {
                try {
                    // 格式化失败时仍导出原始数据
                    exportedDataFormatter.format(dataExportService, pageData.getRecords());
                } catch (BusinessException e) {
                    logger.error("格式化导出数据异常：", e);
                }
            }
            // Returned here and below with the same object, formatted or not.
            return pageData;
        }

        return pageData;
    }

    /**
     * map转换参数对象
     *
     * @param queryParam    查询参数Map
     * @param abstractParam 查询参数子类对象
     * @param <T>           查询参数子类类型
     * @return 转换后的查询参数对象
     */
    private <T extends AbstractOrderQueryParam> T convertParam(Map<String, Object> queryParam, Class<T> abstractParam) {
        // Jackson conversion of the query map into the service's declared parameter class; unknown
        // or mistyped values surface as IllegalArgumentException.
        try {
            // Each export service gets its own parameter subclass; the result must be a paging
            // query, because startExport sets current and size on it.
            return objectMapper.convertValue(queryParam, abstractParam);
        } catch (IllegalArgumentException e) {
            throw new BusinessException("转换查询参数失败，请检查参数格式", e);
        }
    }

    /**
     * 开始数据导入
     *
     * @param recordId          记录ID
     * @param tmplDTO           模板对象
     * @param dataFile          导入的数据文件
     * @param dataImportService 数据导入服务
     * @return 解析结果
     */
    private ImportResultRespVO startImport(Long recordId, SysTmplDTO tmplDTO, MultipartFile dataFile, DataImportServiceFactory.ServiceMetaData dataImportService) {
        // 解析导入数据
        final List<? extends Serializable> dataList = analyseData(tmplDTO, dataFile, dataImportService);
        // dataList holds every parsed row, and its size decides the row limit and the sync or
        // async choice below.
        final int total = dataList.size();
        // 数据量为0，导入数据为空
        if (total == 0) {
            // An empty file is rejected before the limit check, so the asynchronous batch loop
            // never sees zero rows.
            throw new BusinessException("导入数据为空");
        }
        // 导入数据数量校验
        if (tmplDTO.getDataLimitPer() != -1 && total > tmplDTO.getDataLimitPer()) {
            // 检查数据量，只允许导入固定大小的数据
            throw new BusinessException("每次最多允许导入" + tmplDTO.getDataLimitPer() + "条");
        }
        // 导入到数据库之前，对数据进行校验
        dataImportService.applyBeforeImport(dataList);

        // 更新数据量
        fsmTmplSupport.updateImportNum(recordId, (long) total);

        // 创建临时文件，用于生成失败记录文件
        File tempDataFile = FileUtil.createTempFile();
        // 导入文件名称
        String dataFileName = dataFile.getOriginalFilename();
        try {
            // Copies the upload to a temp file so the failure report can reuse its header rows,
            // including in the asynchronous callback after the request has ended.
            dataFile.transferTo(tempDataFile);
        } catch (IOException e) {
            throw new IllegalStateException("创建临时文件异常", e);
        }

        // 异步阈值为null或-1时同步导入
        boolean sync = tmplDTO.getAsyncThreshold() == null
                || tmplDTO.getAsyncThreshold() == -1
                || total <= tmplDTO.getAsyncThreshold();
        // Same rule as exports: threshold null or -1, or total at or below it, means the import
        // runs inside this request.
        if (sync) {
            // 同步导入
            ImportResultRespVO.SyncResult syncResult = executeImport(dataImportService, dataList, tmplDTO.getHeadRow() + 1);
            // 保存导入失败记录
            String failFileCode = saveFailRecord(recordId, tempDataFile, dataFileName, tmplDTO, dataList, syncResult.getFailRecords());
            // When a failure report was produced, its file code goes back in the synchronous
            // result; otherwise it is null.
            syncResult.setFailFileCode(failFileCode);
            // 如果不需要返回导入记录提示信息，直接移除
            if (!dataImportService.isRespFailMsg()) {
                // The failure list is cleared only after saveFailRecord has used it, so the report
                // is written even when messages are not returned.
                syncResult.setFailRecords(Collections.emptyList());
            }
            // 调用自定义的提示信息
            String failMsgCustom = dataImportService.applyMsgFail();
            syncResult.setFailMsgCustom(failMsgCustom);

            // 导入结束后的处理
            dataImportService.applyAfterImport(true);
            // The import service is told the import has finished, with true for a synchronous run.
            return ImportResultRespVO.builder().sync(true).syncResult(syncResult).build();
        } else {
            // 异步导入
            CompletableFuture.supplyAsync(() -> importAsync(tmplDTO, recordId, dataImportService, dataList), taskExecutor)
                    .whenComplete((ret, throwable) -> {
                        // 有导入结果时保存失败记录
                        if (ret != null) {
                            // A null ret means importAsync threw, so there are no per-row results
                            // and no failure report.
                            saveFailRecord(recordId, tempDataFile, dataFileName, tmplDTO, dataList, ret.getFailRecords());
                        }
                        // Zero successes are recorded when the task failed before producing a
                        // result.
                        int numSuccess = ret == null ? 0 : ret.getNumSuccess();
                        String failMsgCustom = ret == null ? null : ret.getFailMsgCustom();
                        if (throwable == null) {
                            afterImport(tmplDTO, recordId, (long) numSuccess, null, failMsgCustom, null);
                        } else {
                            // Uses the root cause's message, or the exception's own message when
                            // getRootCause returns null.
                            afterImport(tmplDTO, recordId, (long) numSuccess, ObjectUtil.defaultIfNull(ExceptionUtil.getRootCause(throwable), throwable).getMessage(), failMsgCustom, null);
                            logger.error("导入数据时出现异常：", throwable);
                        }

                        // 无论异步导入是否成功，都清除进度
                        fsmTmplSupport.removeRate(recordId);
                        // The temp copy is deleted only after saveFailRecord has read its headers;
                        // applyAfterImport(false) then tells the service the asynchronous import
                        // has ended.
                        tempDataFile.delete();
                        dataImportService.applyAfterImport(false);
                    });
        }

        // Returned straight away for the asynchronous path; the record ID is what getRate and
        // queryRecord are polled with.
        return ImportResultRespVO.builder()
                .sync(false)
                .asyncResult(ImportResultRespVO.AsyncResult.builder().importId(recordId).build())
                .build();
    }

    /**
     * 异步导入（数据分批）
     *
     * @param tmplDTO           导入模板
     * @param recordId          导入记录ID
     * @param dataImportService 数据导入服务
     * @param dataList          导入数据
     * @return 导入结果
     */
    private ImportResultRespVO.SyncResult importAsync(SysTmplDTO tmplDTO, Long recordId, DataImportServiceFactory.ServiceMetaData dataImportService, List<? extends Serializable> dataList) {
        // Processes dataList in fixed-size slices, storing cumulative progress after each one.
        final int total = dataList.size();
        // Rows per batch, set by the import service.
        int size = dataImportService.applyGetStepSize();

        int start = 0;
        int count = 0;
        int numSuc = 0;
        ImportResultRespVO.SyncResult tempResult = null;
        String failMsgCustom = null;
        // Collects per-row messages across all batches in order, so its indexes still line up with
        // dataList for the failure report.
        List<String> fail = new ArrayList<>(1024);
        for (int i = 0; ; i++) {
            // 数据截取
            start = i * size;
            // Trace with step 500 and 1200 rows: batches cover 0–500, 500–1000 and 1000–1200, and
            // count reaches 1200 on the third pass, which ends the loop.
            count = Math.min(start + size, total);
            // subList is a view of dataList, not a copy.
            List<? extends Serializable> toImportData = dataList.subList(start, count);
            // 处理导入数据
            tempResult = executeImport(dataImportService, toImportData, tmplDTO.getHeadRow() + 1 + start);
            // 更新结果
            numSuc += tempResult.getNumSuccess();
            // The service-specific end-of-import message is fetched only once, after the last
            // batch.
            fail.addAll(tempResult.getFailRecords());
            // 是否处理完毕
            boolean finish = count >= total;
            // 处理完毕，执行完成工作
            if (finish) {
                // 获取结束提示信息
                failMsgCustom = dataImportService.applyMsgFail();
            }
            // 保存进度
            fsmTmplSupport.storeRate(recordId,
                    SysImportRateDTO.builder().
                            total((long) total)
                            .finish(false)
                            .count((long) count)
                            .numSuccess((long) numSuc)
                            .tmplCode(dataImportService.applyGetTmplCode())
                            .failMsgCustom(failMsgCustom)
                            .build());
            // 处理完毕保存结果数据
            if (finish) {
                // The last progress entry is stored with finish=false even though all rows are
                // done; getRate treats count == total as complete.
                return ImportResultRespVO.SyncResult.builder()
                        .total(total)
                        .numSuccess(numSuc)
                        .failRecords(fail)
                        .failMsgCustom(failMsgCustom)
                        .build();
            }
        }
    }

    /**
     * 执行数据导入服务
     *
     * @param dataImportService 导入数据服务
     * @param dataList          导入数据
     * @param startIndex        起始索引
     * @return 导入结果
     */
    private ImportResultRespVO.SyncResult executeImport(DataImportServiceFactory.ServiceMetaData dataImportService,
                                                        List<? extends Serializable> dataList,
                                                        int startIndex) {
        // Turns one import call into a result whose failure list has one entry per row, where null
        // or blank means success.
        int total = dataList.size();
        List<String> failRecords = null;
        try {
            // The start index goes to the service with the rows: headRow + 1 for the first row,
            // plus the batch offset, e.g. headRow 2 and offset 500 give 503.
            failRecords = dataImportService.applyImport(dataList, startIndex);
        } catch (Throwable e) {
            // 导入数据异常
            logger.error("导入失败", e);
            // 导入数据异常时，每条数据都记录该错误信息
            failRecords = CollectionUtil.toList(ObjectUtil.defaultIfNull(ExceptionsUtil.getRootCause(e), e).getMessage(), total);
        }
        // 结果校验
        if (failRecords == null) {
            // 返回null时视为全部成功
            failRecords = CollectionUtil.toList(null, total);
        } else if (failRecords.size() != total) {
            // 数据错误
            logger.error(dataImportService.applyGetTmplCode() + "返回的导入结果与数据量不匹配");
        }
        // 是否需要返回导入成功及失败的原始数据给导入实现
        boolean isRespSuccessData = dataImportService.isRespSuccessData();
        boolean isRespFailData = dataImportService.isRespFailData();
        // Presized only when the service asked for that data back; otherwise empty lists are
        // returned.
        List<Serializable> dataSuccess = isRespSuccessData ? new ArrayList<>(dataList.size()) : new ArrayList<>(0);
        List<Serializable> dataFail = isRespFailData ? new ArrayList<>(dataList.size()) : new ArrayList<>(0);
        // 任一为true时解析
        if (isRespSuccessData || isRespFailData) {
            logger.info("返回导入结果：{}，{}", isRespSuccessData, isRespFailData);
            int i = 0;
            Serializable data = null;
            // Pairs each failure entry with the row at the same position; null marks success here,
            // while numSuccess below counts blank entries.
            for (String failRecord : failRecords) {
                data = dataList.get(i);
                if (failRecord == null && isRespSuccessData) {
                    dataSuccess.add(data);
                }
                if (failRecord != null && isRespFailData) {
                    dataFail.add(data);
                }
                i++;
            }
        }
        // If the service throws, every row carries the exception message, so numSuccess is 0 and
        // the whole batch appears in the failure report.
        return ImportResultRespVO.SyncResult.builder()
                .total(total)
                .numSuccess((int) failRecords.stream().filter(CharSequenceUtil::isBlank).count())
                .failRecords(failRecords)
                .dataSuccess(dataSuccess)
                .dataFail(dataFail)
                .build();
    }

    /**
     * 保存导入失败记录
     *
     * @param importId   导入记录ID
     * @param dataFile   导入的数据文件
     * @param dataFileName 导入的数据文件名
     *  @param tmplDTO      导入模板配置
     * @param dataList   数据
     * @param failRecords   导入失败的记录
     * @return 失败记录文件编码，使用文件编码获取文件信息
     */
    private String saveFailRecord(long importId, File dataFile, String dataFileName, SysTmplDTO tmplDTO, List<?> dataList, List<String> failRecords) {
        // 判断是否全部导入成功
        boolean success = failRecords == null || failRecords.isEmpty() || failRecords.stream().noneMatch(StringUtils::hasText);
        // No report when every entry is null or blank; the method returns null and the caller
        // stores no failure file code.
        if (success) {
            // 导入成功无失败记录，不再保存
            logger.info("导入成功，无需记录失败文件！");
            return null;
        }
        // 数据数量与失败记录数量不一致
        if (dataList.size() != failRecords.size()) {
            // Rows and messages are paired by position, so a length mismatch gives up on the
            // report rather than misalign it.
            logger.error(tmplDTO.getCode() + "数据数量与失败记录数量不一致，无法保存失败记录");
            return null;
        }

        // 组装结果文件
        List<List<String>> failData = null;
        try {
            // Only rows with a non-blank message become report rows.
            failData = convertFailData(tmplDTO, dataList, failRecords);
        } catch (Exception e) {
            logger.error("转换导入失败的数据异常：", e);
            return null;
        }

        try {
            // 创建结果文件
            File failRecordFile = writeFailRecordToFile(dataFile, dataFileName, tmplDTO, failData);
            // 上传结果文件
            FileInfoVO fileUploadResult =  fileProvider.upload(failRecordFile);
            // 上传后删除文件
            failRecordFile.delete();
            // The local file is already deleted at this point, whether the upload succeeded or
            // not.
            if (fileUploadResult == null) {
                logger.error("上传失败记录文件失败");
                return null;
            }

            // Links the report to the import record and also returns its code for the synchronous
            // response.
            fsmTmplSupport.saveImportFailRecord(importId, fileUploadResult.getFileCode());
            return fileUploadResult.getFileCode();
        } catch (Exception e) {
            logger.error("保存失败记录异常：", e);
            return null;
        }
    }

    /**
     * Builds the failure report: the template's header rows, then one row per failed record with
     * its message in an extra last column. Header cells are copied from the uploaded file's first
     * sheet by FailDataExcelCellWriteHandler.
     */
    private File writeFailRecordToFile(File dataFile, String dataFileName, SysTmplDTO tmplDTO, List<List<String>> failRecords) throws Exception {
        String fileName = CharSequenceUtil.blankToDefault(dataFileName, dataFile.getName());
        // The name is cut at the first dot: "orders.v2.xlsx" gives "orders". A name with no dot or
        // a leading dot gives an empty stem.
        int indexDot = fileName.indexOf(".");
        // With the timestamp format of DatetimeUtil.FORMATTER_DATETIME_LONG, the result is
        // "Error_<stem>_<timestamp>.xlsx" in tempDir.
        fileName = indexDot > 0 ? fileName.substring(0, indexDot) : "";
        fileName = "Error_" + fileName + "_" + DatetimeUtil.FORMATTER_DATETIME_LONG.format(LocalDateTime.now()) + ".xlsx";
        File failFile = new File(tempDir, fileName);
        // createNewFile returns false if a file of that name already exists, and the Assert then
        // aborts the report.
        boolean createdResult = failFile.createNewFile();
        Assert.isTrue(createdResult, "创建临时文件失败：" + failFile.getAbsolutePath());

        // Written rows are the first headRow entries of the template's attribute rows, followed by
        // the failed data rows.
        List<List<String>> dataList = new ArrayList<>(failRecords.size() + tmplDTO.getAttributes().size());
        // The header rows are taken from the template, one list of strings per row.
        dataList.addAll(tmplDTO.getAttributes().subList(0, tmplDTO.getHeadRow()));
        dataList.addAll(failRecords);

        // 使用原始文件信息
        Sheet sheetOriginal = ExcelUtil.getReader(dataFile, 0).getSheet();
        // Width is taken from the first failed row: the number of attribute fields plus one
        // message column, e.g. 4 fields give 5 columns with the message at index 4.
        int colSize = failRecords.get(0).size();
        // 首行的错误信息列标题（单元格的值在处理器之后按数据写入，标题须在数据中）
        List<String> titleRow = CollectionUtil.toList(null, colSize);
        // The first header row is rebuilt to the full width so the message column has a title.
        titleRow.set(colSize - 1, "错误信息");
        // Copies the template's first header values only up to the last data column; any extra
        // template columns are dropped.
        for (int i = 0; i < Math.min(colSize - 1, dataList.get(0).size()); i++) titleRow.set(i, dataList.get(0).get(i));
        dataList.set(0, titleRow);
        // The writer is built on the report file through ExcelUtil.normalizeExcelWriter.
        final ExcelWriter excelWriter = ExcelUtil.normalizeExcelWriter(EasyExcel.write(failFile)).build();

        // Everything goes to one sheet named "Sheet 1", whatever the original file had.
        final WriteSheet sheet = EasyExcel.writerSheet(0)
                .sheetName("Sheet 1")
                // 写的时候，设置样式
                .registerWriteHandler(new FailDataExcelCellWriteHandler(sheetOriginal, colSize - 1, tmplDTO.getHeadRow()))
                .build();
        // Writes header and failed rows together; finish() then closes the workbook so the file is
        // complete before it is flushed and uploaded.
        excelWriter.write(dataList, sheet);
        excelWriter.finish();

        // 刷新到磁盘
        FileUtil.flushToDisk(failFile);
        // The caller uploads this file and then deletes it.
        return failFile;
    }

    private void writeFailTitle(Sheet sheet, int msgColIndex) {
        // 设置列宽
        sheet.setColumnWidth(msgColIndex, 5120);

        // 设置首行标题
        final Row row = RowUtil.getOrCreateRow(sheet, 0);
        final Cell col = CellUtil.getOrCreateCell(row, msgColIndex);

        // 设置样式
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.cloneStyleFrom(col.getCellStyle());
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(HorizontalAlignment.CENTER);
        Font font = sheet.getWorkbook().createFont();
        font.setColor(IndexedColors.RED.getIndex());
        font.setBold(true);
        style.setFont(font);
        col.setCellStyle(style);
        col.setCellValue("错误信息");
    }

    /**
     * 将导入失败的数据转换为失败记录文件的行数据
     * @param tmplDTO 模板对象
     * @param dataList 数据列表
     * @param failRecords 失败反馈信息
     * @return 失败数据行，每行末尾为错误信息
     */
    private List<List<String>> convertFailData(SysTmplDTO tmplDTO, List<?> dataList, List<String> failRecords) throws Exception {
        // Only rows with a non-blank message are converted, so the result can be shorter than
        // dataList.
        List<List<String>> recordList = new ArrayList<>(failRecords.size());
        int i = -1;
        Map<String, Object> valueMap = null;
        List<String> record = null;
        // i tracks the position in failRecords so each message is matched with the row at the same
        // index.
        for (String failRecord : failRecords) {
            i++;
            if (CharSequenceUtil.isBlank(failRecord)) {
                continue;
            }

            // A JSON round trip turns any bean type into a field map whose keys are the serialized
            // property names.
            valueMap = objectMapper.readValue(objectMapper.writeValueAsString(dataList.get(i)), new TypeReference<Map<String, Object>>() {});
            record = new ArrayList<>(valueMap.size());
            Object value = null;
            // Cells follow the template's attribute field order; missing or null fields become
            // empty strings.
            for (String attributeField : tmplDTO.getAttributeFields()) {
                value = ObjectUtil.defaultIfNull(valueMap.get(attributeField), "");
                // Strings go in as they are, while other values are written as JSON: 12.5 becomes
                // "12.5" and a list [1,2] becomes "[1,2]".
                if (value instanceof String) {
                    record.add((String) value);
                } else {
                    record.add(objectMapper.writeValueAsString(value));
                }
            }
            // 添加错误信息
            record.add(failRecord);
            // Each report row is the data cells followed by the failure message.
            recordList.add(record);
        }
        return recordList;
    }

    /**
     * 重试方法
     * @param supplier 数据提供者
     * @param predicate 判断处理结束的条件
     * @param timeout 重试总时长
     * @param <T> 数据类型
     * @return 符合条件的数据
     */
    private static <T> T retry(Supplier<T> supplier, Predicate<T> predicate, Duration timeout) {
        // Repeats the supplier until the predicate accepts its result or the time limit has
        // passed. The sleep grows by a second on each round (1 s, 2 s, 3 s, …). The last result is
        // returned even if the predicate never accepted it.
        long limit  = timeout.toMillis();
        long start = System.currentTimeMillis();
        int times = 1;
        T result = null;
        while(true) {
            result = supplier.get();
            if (predicate.test(result)) {
                break;
            }
            // The timeout is checked only between attempts, so the loop can run past it by up to
            // one sleep.
            if (System.currentTimeMillis() - start > limit) {
                // 超时了
                break;
            }
            try {
                // An interrupt cuts only the current sleep short; the loop carries on with its
                // next attempt.
                TimeUnit.SECONDS.sleep(times);
            } catch (InterruptedException e) {
                // 忽略等待中断
            }
            // The next sleep is one second longer than the last.
            ++times;
        }
        return result;
    }

    /**
     * 设置错误信息列样式并复制原始表头的处理器
     */
    static class FailDataExcelCellWriteHandler extends AbstractCellWriteHandler {
        /**
         * First sheet of the uploaded copy, the source of the header cells copied into the report.
         */
        private final Sheet originalSheet;
        /**
         * Zero-based index of the appended message column, i.e. the data width minus one.
         */
        private final int msgColIndex;
        /**
         * Number of header rows; rows below this index are copied from the original sheet.
         */
        private final int headRow;

        public FailDataExcelCellWriteHandler(Sheet originalSheet, int msgColIndex, int headRow) {
            this.originalSheet = originalSheet;
            this.msgColIndex = msgColIndex;
            this.headRow = headRow;
        }

        @Override
        public void afterCellDataConverted(WriteSheetHolder writeSheetHolder, WriteTableHolder writeTableHolder, CellData cellData, Cell cell, Head head, Integer relativeRowIndex, Boolean isHead) {
            // Each cell in the message column gets its own new style, cloned from its current one,
            // with red font, left alignment and wrapped text.
            if (cell.getColumnIndex() == msgColIndex) {
                CellStyle style = writeSheetHolder.getSheet().getWorkbook().createCellStyle();
                style.cloneStyleFrom(cell.getCellStyle());
                style.setAlignment(HorizontalAlignment.LEFT);
                style.setVerticalAlignment(VerticalAlignment.CENTER);
                style.setWrapText(true);
                Font font = writeSheetHolder.getSheet().getWorkbook().createFont();
                font.setColor(IndexedColors.RED.getIndex());
                style.setFont(font);
                cell.setCellStyle(style);
                // Row 0 is the title row, so its message cell is set to the heading text after
                // styling.
                if (relativeRowIndex == 0) {
                    cell.setCellValue("错误信息");
                }
            } else {
                // With headRow 2, report rows 0 and 1 copy the same-position cells of the original
                // sheet's rows 0 and 1.
                if (relativeRowIndex <= headRow - 1) {
                    // 复制原始文件的表头单元格
                    ExcelUtil.copyCell(originalSheet.getRow(relativeRowIndex).getCell(cell.getColumnIndex()), cell);
                }
            }
        }

        /**
         * Empty override; all work for this handler is done in afterCellDataConverted.
         */
        @Override
        public void afterCellDispose(WriteSheetHolder writeSheetHolder, WriteTableHolder writeTableHolder, List<CellData> cellDataList, Cell cell, Head head, Integer relativeRowIndex, Boolean isHead) {

        }
    }

    /**
     * 预处理（分析导出的数据并验证数据的有效性）结果数据
     */
    @Data
    static class AnalyseResult {
        /**
         * Total row count from the first-page query, the same count checked against the
         * per-request limit.
         */
        private Long total;
        /**
         * True when the export ran inside the request, false when it was handed to the task
         * executor.
         */
        private Boolean sync;

        public AnalyseResult(Long total, Boolean sync) {
            this.total = total;
            this.sync = sync;
        }
    }

    /**
     * 开始处理前的准备工作数据
     */
    @Data
    static class PreparationResult {
        /**
         * Wraps the resolved template, possibly the default export template, along with the export
         * query map.
         */
        private TmplDataExportWrapper tmplWrapper;

        /**
         * ID of the record saved in prepareForDeal; all later progress and result updates use it.
         */
        private Long recordId;

        public PreparationResult(TmplDataExportWrapper tmplWrapper, Long recordId) {
            this.tmplWrapper = tmplWrapper;
            this.recordId = recordId;
        }
    }
}
