package com.dradanex.boot.excel.config.tmpl.export;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.param.FileByteVO;
import com.dradanex.boot.common.param.FileInfoVO;
import com.dradanex.boot.excel.common.param.ImportRecordDTO;
import com.dradanex.boot.excel.common.support.TmplApiService;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.provider.FileProvider;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.util.LimiterUtil;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysImportRateDTO;
import com.dradanex.cloudt.system.dto.SysTmplDTO;
import com.dradanex.cloudt.system.dto.req.RecordResultSaveDTO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 模板及导入导出记录的数据支持：模板、记录由系统服务（{@link TmplApiService}）提供，
 * 文件存放在文件服务（{@link FileProvider}），进度缓存及并发限制在Redis中
 */
public class SystemTmplDataSupport {
    private static final Logger logger = CloudtBootLoggerFactory.EXCEL.getLogger(SystemTmplDataSupport.class);

    /**
     * 进度的缓存键前缀
     */
    private static final String KEY_RATE = "cloudt:tmpl:rate:";
    /**
     * 进度的缓存时长（小时）
     */
    private static final long RATE_TTL_HOURS = 24;

    private final TmplApiService tmplApiService;
    private final FileProvider fileProvider;
    private final RedisUtils redisUtils;
    private final RedisTemplate<Object, Object> redisTemplate;
    private final Collection<String> tmplCodes;

    /**
     * @param tmplCodes 本服务导入导出的模板编码，启动时按它们结束未完成的记录
     */
    public SystemTmplDataSupport(TmplApiService tmplApiService, FileProvider fileProvider, RedisUtils redisUtils,
                                 RedisTemplate<Object, Object> redisTemplate, Collection<String> tmplCodes) {
        this.tmplApiService = tmplApiService;
        this.fileProvider = fileProvider;
        this.redisUtils = redisUtils;
        this.redisTemplate = redisTemplate;
        this.tmplCodes = tmplCodes;
    }

    /**
     * 查询模板
     *
     * @param tmplCode 模板编码
     * @return 模板，不存在时为null
     */
    public SysTmplDTO getTmplByCode(String tmplCode) {
        ApiResult<SysTmplDTO> result = tmplApiService.getByCode(tmplCode);
        if (result.isFailed()) {
            throw new BusinessException("查询模板失败，" + result.getMsg());
        }
        return result.getData();
    }

    /**
     * 获取模板文件
     *
     * @param tmplCode 模板编码
     * @return 模板文件
     */
    public ApiResult<FileByteVO> getTmplFileByCode(String tmplCode) {
        return tmplApiService.getTmplFileByCode(tmplCode);
    }

    /**
     * 保存导入导出记录（导入时先把导入文件上传到文件服务）
     *
     * @param tmplCode   模板编码
     * @param dataFile   导入的文件，导出时为空
     * @param queryParam 导出的查询参数，导入时为空
     * @return 记录ID
     */
    public Long saveRecord(String tmplCode, MultipartFile dataFile, Map<String, Object> queryParam) {
        String fileCode = dataFile == null ? null : uploadImportFile(dataFile);
        return computeData(tmplApiService.saveRecord(tmplCode, fileCode, queryParam), "保存导入导出记录失败");
    }

    /**
     * 更新记录的数据总数
     *
     * @param recordId 记录ID
     * @param numTotal 总数
     */
    public void updateImportNum(Long recordId, Long numTotal) {
        computeData(tmplApiService.updateNumTotal(recordId, numTotal), "更新记录的数据总数失败");
    }

    /**
     * 更新记录的结果
     *
     * @param resultDTO 结果
     */
    public void updateImportResult(RecordResultSaveDTO resultDTO) {
        computeData(tmplApiService.updateResult(resultDTO), "更新导入导出结果失败");
    }

    /**
     * 保存导出的文件
     *
     * @param recordId  记录ID
     * @param fileCode  文件编码
     * @param fileIndex 文件序号
     */
    public void saveExportFile(Long recordId, String fileCode, int fileIndex) {
        computeData(tmplApiService.saveExportFile(recordId, fileCode, fileIndex), "保存导出文件失败");
    }

    /**
     * 保存导入失败记录的文件
     *
     * @param recordId 记录ID
     * @param fileCode 失败记录的文件编码
     */
    public void saveImportFailRecord(long recordId, String fileCode) {
        computeData(tmplApiService.saveImportFailRecord(recordId, fileCode), "保存导入失败记录失败");
    }

    /**
     * 查询记录的结果文件编码
     *
     * @param recordId 记录ID
     * @return 文件编码
     */
    public String getRecordFileCode(Long recordId) {
        return tmplApiService.getRecordFileCode(recordId).getData();
    }

    /**
     * 查询记录的进度
     *
     * @param recordId 记录ID
     * @return 进度
     */
    public SysImportRateDTO getImportRate(Long recordId) {
        return computeData(tmplApiService.getImportRate(recordId), "查询进度失败");
    }

    /**
     * 从缓存中获取进行中的进度
     *
     * @param recordId 记录ID
     * @return 进度，不在进行中时为null
     */
    public SysImportRateDTO getImportRateFromCache(Long recordId) {
        return (SysImportRateDTO) redisUtils.get(KEY_RATE + recordId);
    }

    /**
     * 缓存进行中的进度
     *
     * @param recordId 记录ID
     * @param rateDTO  进度
     */
    public void storeRate(long recordId, SysImportRateDTO rateDTO) {
        redisUtils.set(KEY_RATE + recordId, rateDTO, RATE_TTL_HOURS, TimeUnit.HOURS);
    }

    /**
     * 移除缓存的进度
     *
     * @param recordId 记录ID
     */
    public void removeRate(Long recordId) {
        redisUtils.del(KEY_RATE + recordId);
    }

    /**
     * 查询导入导出记录
     *
     * @param tmplCode 模板编码
     * @param hours    距今多少小时内，为空时不限
     * @param self     是否只查询当前用户的
     * @return 记录，按时间倒序
     */
    public List<ImportRecordDTO> queryRecord(String tmplCode, Integer hours, Boolean self) {
        List<ImportRecordDTO> records = computeData(tmplApiService.queryRecord(tmplCode, null, false), "查询导入导出记录失败");
        if (records == null) {
            return Collections.emptyList();
        }
        LocalDateTime since = hours == null ? null : LocalDateTime.now().minusHours(hours);
        String userName = Boolean.TRUE.equals(self) ? SecurityContextUtil.currentUserName() : null;
        return records.stream()
                .filter(t -> since == null || (t.getTimeImport() != null && !t.getTimeImport().isBefore(since)))
                .filter(t -> !Boolean.TRUE.equals(self) || Objects.equals(userName, t.getUserName()))
                .sorted(Comparator.comparing(ImportRecordDTO::getTimeImport, Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());
    }

    /**
     * 更新模板的并发数
     *
     * @param tmplDTO 模板
     * @param add     true占用，false释放
     * @return 是否成功，占用时超过模板的并发数则失败
     */
    public boolean updateLimiter(SysTmplDTO tmplDTO, boolean add) {
        if (tmplDTO == null || tmplDTO.getConcurrentLimit() == null || tmplDTO.getConcurrentLimit() < 1) {
            return true;
        }
        return LimiterUtil.getInstance(redisTemplate, "tmpl:" + tmplDTO.getCode())
                .updateLimiter(tmplDTO.getConcurrentLimit(), 1, add);
    }

    /**
     * 结束本服务的模板未完成的记录
     *
     * @param failMsg 失败信息
     */
    public void updateResultForSysError(String failMsg) {
        for (String tmplCode : tmplCodes) {
            List<Long> recordIds = tmplApiService.queryUnFinished(tmplCode).getData();
            if (recordIds == null) {
                continue;
            }
            for (Long recordId : recordIds) {
                tmplApiService.updateResultForError(recordId.toString(), failMsg);
                removeRate(recordId);
            }
            if (!recordIds.isEmpty()) {
                logger.info("已结束模板{}未完成的记录：{}", tmplCode, recordIds);
            }
        }
    }

    private String uploadImportFile(MultipartFile dataFile) {
        // 以原始文件名上传
        String fileName = StringUtils.getFilename(dataFile.getOriginalFilename());
        File dir = null;
        File file = null;
        try (InputStream inputStream = dataFile.getInputStream()) {
            dir = Files.createTempDirectory("cloudt_import_").toFile();
            file = new File(dir, StringUtils.hasText(fileName) ? fileName : "import.xlsx");
            Files.copy(inputStream, file.toPath());
            FileInfoVO fileInfo = fileProvider.upload(file);
            if (fileInfo == null) {
                throw new BusinessException("上传导入文件失败");
            }
            return fileInfo.getFileCode();
        } catch (IOException e) {
            throw new BusinessException("读取导入文件失败", e);
        } finally {
            if (file != null) {
                file.delete();
            }
            if (dir != null) {
                dir.delete();
            }
        }
    }

    private static <T> T computeData(ApiResult<T> result, String failMsg) {
        if (result == null || result.isFailed()) {
            throw new BusinessException(failMsg + (result == null ? "" : "，" + result.getMsg()));
        }
        return result.getData();
    }
}
