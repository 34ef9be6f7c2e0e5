package com.dradanex.boot.excel.config;

import com.dradanex.boot.excel.common.ExportExcelService;
import com.dradanex.boot.excel.config.tmpl.CloudtExcelTmplConfiguration;
import com.dradanex.boot.excel.support.ExportExcelServiceImpl;
import com.dradanex.boot.threadpool.common.ThreadPoolHolder;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Excel自动配置：直接导出到响应（{@link ExportExcelService}）、按模板导入导出（{@link CloudtExcelTmplConfiguration}）
 * 及接口文档分组
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(ExcelProperties.class)
@Import({ExcelSwaggerConfig.class, CloudtExcelTmplConfiguration.class})
public class CloudtExcelAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(ExportExcelService.class)
    @ConditionalOnProperty(prefix = ExcelProperties.CONFIG_PREFIX + ".export", name = "enable", matchIfMissing = true)
    public ExportExcelServiceImpl<?, ?, ?> exportExcelService(ExcelProperties excelProperties) {
        // 查询在传递上下文（当前租户等）的线程池中执行，同按模板导入导出
        return new ExportExcelServiceImpl<>(excelProperties.getExport(), ThreadPoolHolder.createThreadPool("cloudt-excel-", 8)::execute);
    }
}
