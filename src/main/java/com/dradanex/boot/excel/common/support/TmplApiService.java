package com.dradanex.boot.excel.common.support;

import com.dradanex.boot.common.param.FileByteVO;
import com.dradanex.boot.excel.common.param.ImportRecordDTO;
import com.dradanex.cloudt.common.base.ApiResult;
import com.dradanex.cloudt.system.dto.SysImportRateDTO;
import com.dradanex.cloudt.system.dto.SysTmplDTO;
import com.dradanex.cloudt.system.dto.req.RecordResultSaveDTO;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 模板Api服务
 *
 */
public interface TmplApiService {

    /**
     * 根据模板编码查询模板信息
     *
     * @param tmplCode 模板编码
     * @return 模板信息
     */
    ApiResult<SysTmplDTO> getByCode(@NotBlank String tmplCode);

    /**
     * 根据模板编码查询模板文件编码
     *
     * @param tmplCode 模板编码
     * @return 模板文件编码
     * @deprecated {@link #getTmplFileByCode(String)}
     */
    @Deprecated(since = "3.2.5")
    ApiResult<String> getFileCodeByCode(@NotBlank String tmplCode);

    /**
     * 根据模板编码获取模板文件
     *
     * @param tmplCode 模板编码
     * @return 模板文件
     */
    ApiResult<FileByteVO> getTmplFileByCode(@NotBlank String tmplCode);

    /**
     * 记录保存
     *
     * @param tmplCode 模板编码
     * @param fileCode 导入文件编码
     * @param params   请求参数
     * @return 记录ID
     */
    ApiResult<Long> saveRecord(@NotBlank String tmplCode,
                               String fileCode,
                               Map<String, Object> params);

    /**
     * 记录更新记录的总数
     *
     * @param recordId 记录ID
     * @param numTotal 总数
     * @return 记录id
     */
    ApiResult<Long> updateNumTotal(@NotNull Long recordId,
                                   @NotNull Long numTotal);

    /**
     * 更新结果数据
     *
     * @param resultDTO 更新对象
     * @return 记录id
     */
    ApiResult<Long> updateResult(RecordResultSaveDTO resultDTO);

    /**
     * 根据记录ID查询导入进度信息
     *
     * @param recordId 记录ID
     * @return 进度信息
     */
    ApiResult<SysImportRateDTO> getImportRate(@NotNull Long recordId);

    /**
     * 根据记录ID查询结果文件编码
     *
     * @param recordId 记录ID
     * @return 文件编码
     */
    ApiResult<String> getRecordFileCode(@NotNull Long recordId);

    /**
     * 队列未执行完成的记录
     *
     * @param tmplCode 模板代码
     * @return 记录ID集合
     */
    ApiResult<List<Long>> queryUnFinished(@NotBlank String tmplCode);

    /**
     * 更新错误记录信息
     *
     * @param recordNo 记录编号
     * @param errorMsg 错误信息
     * @return true表示更新成功
     */
    ApiResult<Boolean> updateResultForError(@NotBlank String recordNo, String errorMsg);

    ApiResult<Long> saveExportFile(@NotNull Long recordId, @NotBlank String fileCode, @NotNull Integer numTotal);

    ApiResult<Long> saveImportFailRecord(@NotNull Long recordId, @NotBlank String fileCode);

    /**
     * 根据模板code及状态查询
     *
     * @param tmplCode 模板code
     * @param status   状态
     * @param delFlag  删除标记
     * @return 导入记录
     */
    ApiResult<List<ImportRecordDTO>> queryRecord(@NotBlank String tmplCode, Integer status, Boolean delFlag);

}
