package com.dradanex.boot.excel.config.tmpl;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.excel.common.DataImport;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.ClassUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.springframework.aop.framework.AopProxyUtils;

/**
 * 数据导入服务工厂
 *
 */
@SuppressWarnings("unchecked")
public class DataImportServiceFactory {

    private static final org.slf4j.Logger logger = CloudtBootLoggerFactory.EXCEL_IMPORT.getLogger(DataImportServiceFactory.class);

    private final Map<String, ServiceMetaData> dataImportMap = new HashMap<>(64);

    public DataImportServiceFactory(List<DataImport<?>> dataImportList) {
        init(dataImportList);
    }

    public boolean isSupport(String tmplCode) {
        return dataImportMap.containsKey(tmplCode);
    }

    public ServiceMetaData getDataImportService(String tmplCode) {
        return dataImportMap.get(tmplCode);
    }

    private void init(List<DataImport<?>> dataImportList) {
        if (CollUtil.isEmpty(dataImportList))
            return;

        // 服务在异步任务中才放入缓存，因此重复校验需单独记录已出现的模板编码
        Set<String> tmplCodes = new HashSet<>();
        for (DataImport<?> dataImport : dataImportList) {
            if (!tmplCodes.add(dataImport.getTmplCode())) {
                throw new IllegalStateException("存在重复的数据导入服务：" + dataImport.getTmplCode());
            }
        }

        CompletableFuture.runAsync(() -> {
            for (DataImport<?> dataImport : dataImportList) {
                try {
                    dataImportMap.put(dataImport.getTmplCode(), new ServiceMetaData(dataImport));
                } catch (Exception e) {
                    logger.error("加载文件导入服务异常：{}, {}", dataImport.getTmplCode(), ClassUtil.getTargetClass(dataImport).getName());
                    throw e;
                }
            }
        }).whenComplete((r, e) -> {
            if (e != null) {
                logger.error("初始化数据导入服务异常：", e);
                return;
            }
            logger.info("initialized DataImportService：{}", String.join(",", dataImportMap.keySet()));
        });
    }

    public static class ServiceMetaData {
        private final String tmplCode;
        private final Object dataImport;
        private final Class<?> dataType;
        private final Method importMethod;
        private final Method beforeImportMethod;
        private final Method afterImportMethod;
        private final Method failMsgMethod;
        private final boolean respSuccessData;
        private final boolean respFailData;
        private final boolean respFailMsg;

        public <T extends DataImport<R>, R> ServiceMetaData(T dataImport) {
            this.tmplCode = dataImport.getTmplCode();
            this.dataImport = dataImport;

            final Class<?> beanClass = AopProxyUtils.ultimateTargetClass(dataImport);
            final Type[] arguments = ((ParameterizedType) beanClass.getGenericInterfaces()[0]).getActualTypeArguments();
            dataType = (Class<?>) arguments[0];
            if (!Serializable.class.isAssignableFrom(dataType)) {
                logger.error("参数类型：{}未实现序列化接口Serializable", dataType.getName());
            }

            // importMethod
            try {
                importMethod = dataImport.getClass().getMethod("executeImport", List.class, int.class);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("未获取到导入方法", e);
            }

            // beforeImport
            try {
                beforeImportMethod = dataImport.getClass().getMethod("beforeImport", List.class);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("未获取到预导入处理方法", e);
            }

            // afterImport
            try {
                afterImportMethod = dataImport.getClass().getMethod("afterImport", boolean.class);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("未获取到后置导入处理方法", e);
            }

            // failMsg
            try {
                failMsgMethod = dataImport.getClass().getMethod("failMsg");
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("未获取到自定义失败信息的处理方法", e);
            }

            this.respSuccessData = dataImport.respSuccessData();
            this.respFailData = dataImport.respFailData();
            this.respFailMsg = dataImport.respFailMsg();
        }

        public String applyGetTmplCode() {
            return tmplCode;
        }

        public Class<?> applyGetDataType() {
            return dataType;
        }

        public int applyGetStepSize() {
            Integer stepSize = ((DataImport<?>) dataImport).stepSize();
            if (stepSize == null || stepSize < 1) {
                return 10;
            }
            return stepSize;
        }

        public Set<Integer> applyGetSheetNos() {
            return ((DataImport<?>) dataImport).sheetNoList();
        }

        public List<String> applyImport(List<? extends Serializable> dataList, int startRowIndex) {
            try {

                // 错误信息
                return (List<String>) importMethod.invoke(dataImport, dataList, startRowIndex);
            } catch (Throwable e) {
                throw new BusinessException("导入数据异常", e);
            }
        }

        public void applyBeforeImport(List<? extends Serializable> dataList) {
            try {
                beforeImportMethod.invoke(dataImport, dataList);
            } catch (Throwable e) {
                throw new BusinessException("导入失败，" + e.getMessage(), e);
            }
        }

        public void applyAfterImport(boolean sync) {
            try {
                afterImportMethod.invoke(dataImport, sync);
            } catch (Throwable e) {
                logger.error("处理导入后置异常：", e);
            }
        }

        public String applyMsgFail() {
            try {
                return (String) failMsgMethod.invoke(dataImport);
            } catch (Throwable e) {
                logger.error("获取自定义失败信息异常：", e);
                return null;
            }
        }

        public boolean isRespSuccessData() {
            return respSuccessData;
        }

        public boolean isRespFailData() {
            return respFailData;
        }

        public boolean isRespFailMsg() {
            return respFailMsg;
        }
    }
}
