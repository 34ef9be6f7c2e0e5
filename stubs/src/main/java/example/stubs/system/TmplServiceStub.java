package example.stubs.system;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.common.param.FileByteVO;
import com.dradanex.boot.excel.common.param.ImportRecordDTO;
import com.dradanex.boot.excel.common.support.TmplApiService;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysImportRateDTO;
import com.dradanex.cloudt.system.dto.SysTmplDTO;
import com.dradanex.cloudt.system.dto.req.RecordResultSaveDTO;

import example.stubs.file.FileServiceStub;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaTypeFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：系统服务（cloudt-system）的导入导出模板及记录（{@link TmplApiService}）。
 * <p>
 * 模板由 POST /stub/system/tmpl 给定（模板文件先上传到文件服务的替身，按模板的fileCode取得）；导入导出记录按收到的调用保存。
 * 模板保留在本JVM内（同一JVM中的程序实例共用，如同共用一个系统服务）；记录保存在文件服务替身的目录（stubs.file-service.dir）下的文件
 * tmpl-records 中，每次调用时读取，程序再次启动后仍在（如同系统服务的数据库）。记录的用户为调用时的当前用户。
 */
@RestController
@RequestMapping("/stub/system/tmpl")
public class TmplServiceStub implements TmplApiService {

    private static final Map<String, SysTmplDTO> TEMPLATES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    /**
     * 同一JVM中的实例依次读写记录文件
     */
    private static final Object RECORDS_LOCK = new Object();

    private final FileServiceStub fileService;
    private final Path recordsFile;

    public TmplServiceStub(FileServiceStub fileService, @Value("${stubs.file-service.dir}") String dir) {
        this.fileService = fileService;
        this.recordsFile = Path.of(dir, "tmpl-records");
    }

    /**
     * 保存模板（按编码覆盖）
     */
    @PostMapping
    public ApiResult<Long> saveTmpl(@RequestBody SysTmplDTO tmpl) {
        if (tmpl.getId() == null) {
            tmpl.setId(IDS.incrementAndGet());
        }
        TEMPLATES.put(tmpl.getCode(), tmpl);
        return ApiResult.ok(tmpl.getId());
    }

    @Override
    public ApiResult<SysTmplDTO> getByCode(String tmplCode) {
        SysTmplDTO tmpl = TEMPLATES.get(tmplCode);
        if (tmpl == null) {
            return ApiResult.ok(null);
        }
        SysTmplDTO copy = new SysTmplDTO();
        BeanUtils.copyProperties(tmpl, copy);
        return ApiResult.ok(copy);
    }

    @Override
    @Deprecated
    public ApiResult<String> getFileCodeByCode(String tmplCode) {
        SysTmplDTO tmpl = TEMPLATES.get(tmplCode);
        return ApiResult.ok(tmpl == null ? null : tmpl.getFileCode());
    }

    @Override
    public ApiResult<FileByteVO> getTmplFileByCode(String tmplCode) {
        SysTmplDTO tmpl = TEMPLATES.get(tmplCode);
        if (tmpl == null) {
            return ApiResult.fail("模板不存在");
        }
        FileByteVO file = new FileByteVO();
        byte[] bytes = fileService.getBytes(tmpl.getFileCode());
        if (bytes != null) {
            String name = fileService.get(tmpl.getFileCode()).getOriginalName();
            file.setBytes(bytes);
            file.setFileSize(bytes.length);
            file.setOriginalName(name);
            file.setMimeType(MediaTypeFactory.getMediaType(name).map(Object::toString).orElse(null));
        }
        return ApiResult.ok(file);
    }

    @Override
    public ApiResult<Long> saveRecord(String tmplCode, String fileCode, Map<String, Object> params) {
        Record record = new Record(tmplCode);
        record.dto.setId(IDS.incrementAndGet());
        record.dto.setUserName(SecurityContextUtil.currentUserName());
        record.dto.setFileCode(fileCode);
        record.dto.setTimeImport(LocalDateTime.now());
        record.dto.setFinish(false);
        records(true, records -> records.put(record.dto.getId(), record));
        return ApiResult.ok(record.dto.getId());
    }

    @Override
    public ApiResult<Long> updateNumTotal(Long recordId, Long numTotal) {
        return update(recordId, r -> r.dto.setNumTotal(numTotal));
    }

    @Override
    public ApiResult<Long> updateResult(RecordResultSaveDTO resultDTO) {
        return update(resultDTO.getRecordId(), r -> {
            r.dto.setFinish(true);
            r.dto.setTimeFinish(LocalDateTime.now());
            r.dto.setNumSuc(resultDTO.getNumSuc());
            r.dto.setFailReason(Boolean.TRUE.equals(resultDTO.getSuccess()) ? null : resultDTO.getFailMsg());
            r.dto.setFailMsgCustom(resultDTO.getCustomTipMsg());
            if (resultDTO.getFileCode() != null) {
                r.files.put(0, resultDTO.getFileCode());
            }
        });
    }

    @Override
    public ApiResult<SysImportRateDTO> getImportRate(Long recordId) {
        Record record = records(false, records -> records.get(recordId));
        if (record == null) {
            return ApiResult.ok(null);
        }
        ImportRecordDTO dto = record.dto;
        return ApiResult.ok(SysImportRateDTO.builder()
                .tmplCode(record.tmplCode)
                .finish(dto.getFinish())
                .total(dto.getNumTotal())
                .count(Boolean.TRUE.equals(dto.getFinish()) ? dto.getNumTotal() : null)
                .numSuccess(dto.getNumSuc())
                .failFileCode(dto.getFailFileCode())
                .failMsgCustom(dto.getFailMsgCustom())
                .build());
    }

    @Override
    public ApiResult<String> getRecordFileCode(Long recordId) {
        Record record = records(false, records -> records.get(recordId));
        if (record == null) {
            return ApiResult.ok(null);
        }
        return ApiResult.ok(record.files.isEmpty() ? null : record.files.firstEntry().getValue());
    }

    @Override
    public ApiResult<List<Long>> queryUnFinished(String tmplCode) {
        return ApiResult.ok(records(false, records -> records.values().stream()
                .filter(r -> r.tmplCode.equals(tmplCode) && !Boolean.TRUE.equals(r.dto.getFinish()))
                .map(r -> r.dto.getId())
                .sorted()
                .collect(Collectors.toList())));
    }

    @Override
    public ApiResult<Boolean> updateResultForError(String recordNo, String errorMsg) {
        update(Long.valueOf(recordNo), r -> {
            r.dto.setFinish(true);
            r.dto.setTimeFinish(LocalDateTime.now());
            r.dto.setFailReason(errorMsg);
        });
        return ApiResult.ok(true);
    }

    @Override
    public ApiResult<Long> saveExportFile(Long recordId, String fileCode, Integer numTotal) {
        // 第三个参数为导出文件的序号
        return update(recordId, r -> r.files.put(numTotal, fileCode));
    }

    @Override
    public ApiResult<Long> saveImportFailRecord(Long recordId, String fileCode) {
        return update(recordId, r -> r.dto.setFailFileCode(fileCode));
    }

    @Override
    public ApiResult<List<ImportRecordDTO>> queryRecord(String tmplCode, Integer status, Boolean delFlag) {
        return ApiResult.ok(records(false, records -> records.values().stream()
                .filter(r -> r.tmplCode.equals(tmplCode))
                .map(r -> r.dto)
                .collect(Collectors.toList())));
    }

    private ApiResult<Long> update(Long recordId, Consumer<Record> updater) {
        return records(true, records -> {
            Record record = records.get(recordId);
            if (record == null) {
                return ApiResult.fail("记录不存在：" + recordId);
            }
            updater.accept(record);
            return ApiResult.ok(recordId);
        });
    }

    /**
     * 读取记录文件中的记录（每次读取的为新的对象）
     *
     * @param write  执行后是否写回记录文件
     * @param action 对记录（记录ID与记录）的操作
     */
    @SuppressWarnings("unchecked")
    private <T> T records(boolean write, Function<Map<Long, Record>, T> action) {
        synchronized (RECORDS_LOCK) {
            try {
                Map<Long, Record> records = new HashMap<>();
                if (Files.exists(recordsFile)) {
                    try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(recordsFile))) {
                        records = (Map<Long, Record>) in.readObject();
                    }
                }
                T result = action.apply(records);
                if (write) {
                    // 先写入临时文件再替换，另一进程不会读到写了一半的文件
                    Files.createDirectories(recordsFile.getParent());
                    Path temp = Files.createTempFile(recordsFile.getParent(), "tmpl-records", null);
                    try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(temp))) {
                        out.writeObject(records);
                    }
                    Files.move(temp, recordsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
                return result;
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("读写导入导出记录失败：" + recordsFile, e);
            }
        }
    }

    /**
     * 导入导出记录
     */
    private static class Record implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String tmplCode;
        private final ImportRecordDTO dto = new ImportRecordDTO();
        /**
         * 导出的文件：序号与文件编码
         */
        private final TreeMap<Integer, String> files = new TreeMap<>();

        Record(String tmplCode) {
            this.tmplCode = Objects.requireNonNull(tmplCode);
        }
    }
}
