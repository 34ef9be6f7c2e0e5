package com.dradanex.boot.excel.config.tmpl;

import com.dradanex.boot.excel.common.DataExport;
import com.dradanex.boot.excel.common.DataImport;
import com.dradanex.boot.excel.common.support.ExportedDataFormatter;
import com.dradanex.boot.excel.common.support.TmplApiService;
import com.dradanex.boot.excel.config.ExcelProperties;
import com.dradanex.boot.excel.config.tmpl.export.SystemTmplDataSupport;
import com.dradanex.boot.excel.config.tmpl.export.strategy.TmplExportStrategyDelegate;
import com.dradanex.boot.provider.FileProvider;
import com.dradanex.boot.redis.util.RedisUtils;
import com.dradanex.boot.threadpool.common.ThreadPoolHolder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 按模板导入导出：需要系统服务的模板接口（{@link TmplApiService}）及文件服务（{@link FileProvider}）
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnBean({TmplApiService.class, FileProvider.class})
public class CloudtExcelTmplConfiguration {

    @Bean
    public DataImportServiceFactory dataImportServiceFactory(ObjectProvider<DataImport<?>> dataImports) {
        return new DataImportServiceFactory(dataImports.orderedStream().collect(Collectors.toList()));
    }

    @Bean
    public DataExportServiceFactory dataExportServiceFactory(ObjectProvider<DataExport<?, ?>> dataExports) {
        return new DataExportServiceFactory(dataExports.orderedStream().collect(Collectors.toList()));
    }

    @Bean
    public SystemTmplDataSupport systemTmplDataSupport(TmplApiService tmplApiService, FileProvider fileProvider,
                                                       RedisUtils redisUtils, RedisTemplate<Object, Object> redisTemplate,
                                                       ObjectProvider<DataImport<?>> dataImports,
                                                       ObjectProvider<DataExport<?, ?>> dataExports) {
        // 本服务导入导出的模板
        Set<String> tmplCodes = Stream.concat(dataImports.orderedStream().map(DataImport::getTmplCode),
                dataExports.orderedStream().map(DataExport::getTmplCode)).collect(Collectors.toCollection(LinkedHashSet::new));
        return new SystemTmplDataSupport(tmplApiService, fileProvider, redisUtils, redisTemplate, tmplCodes);
    }

    @Bean
    public TmplExportStrategyDelegate tmplExportStrategyDelegate(FileProvider fileProvider, SystemTmplDataSupport systemTmplDataSupport,
                                                                 ObjectMapper objectMapper) {
        return new TmplExportStrategyDelegate(fileProvider, systemTmplDataSupport, objectMapper);
    }

    @Bean
    TmplDataService tmplDataService(ExcelProperties excelProperties, FileProvider fileProvider,
                                    SystemTmplDataSupport systemTmplDataSupport,
                                    DataImportServiceFactory dataImportServiceFactory,
                                    DataExportServiceFactory dataExportServiceFactory,
                                    TmplExportStrategyDelegate tmplExportStrategyDelegate,
                                    ObjectMapper objectMapper,
                                    ObjectProvider<ExportedDataFormatter> exportedDataFormatters) {
        List<ExportedDataFormatter> formatters = exportedDataFormatters.orderedStream().collect(Collectors.toList());
        // 异步导入导出在传递上下文（当前租户等）的线程池中执行，核心线程数同Spring Boot默认的TaskExecutor
        TaskExecutor taskExecutor = ThreadPoolHolder.createThreadPool("cloudt-excel-", 8)::execute;
        return new TmplDataService(excelProperties, fileProvider, systemTmplDataSupport, dataImportServiceFactory,
                dataExportServiceFactory, tmplExportStrategyDelegate, taskExecutor, objectMapper, formatters);
    }

    @Bean
    TmplDataController tmplDataController(TmplDataService tmplDataService) {
        return new TmplDataController(tmplDataService);
    }
}
