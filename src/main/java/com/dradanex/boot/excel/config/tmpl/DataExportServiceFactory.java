package com.dradanex.boot.excel.config.tmpl;

import cn.hutool.core.collection.CollUtil;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.common.param.AbstractOrderQueryParam;
import com.dradanex.boot.excel.common.DataExport;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.ClassUtil;
import com.dradanex.cloudt.common.base.PagingVO;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.util.Assert;

/**
 * 数据导出服务工厂
 *
 */
public class DataExportServiceFactory {

    private static final org.slf4j.Logger logger = CloudtBootLoggerFactory.EXCEL_EXPORT.getLogger(DataExportServiceFactory.class);

    private final Map<String, ServiceMetaData> dataExportMap = new HashMap<>(64);

    @SuppressWarnings("AlibabaAvoidManuallyCreateThread")
    public DataExportServiceFactory(List<DataExport<?, ?>> dataExportList) {
        init((List) dataExportList);
    }

    public boolean isSupport(String tmplCode) {
        return dataExportMap.containsKey(tmplCode);
    }

    public ServiceMetaData getDataExportService(String tmplCode) {
        return dataExportMap.get(tmplCode);
    }

    public Map<String, ServiceMetaData> getAllExportService() {
        return Collections.unmodifiableMap(dataExportMap);
    }

    @SuppressWarnings("unchecked")
    private void init(List<DataExport<? extends Serializable, ? extends AbstractOrderQueryParam>> dataExportList) {
        if (CollUtil.isEmpty(dataExportList))
            return;

        // 服务在异步任务中才放入缓存，因此重复校验需单独记录已出现的模板编码
        Set<String> tmplCodes = new HashSet<>();
        for (DataExport<? extends Serializable, ? extends AbstractOrderQueryParam> dataExport : dataExportList) {
            if (!tmplCodes.add(dataExport.getTmplCode())) {
                throw new BusinessException("存在重复的数据导出服务：" + dataExport.getTmplCode());
            }
        }

        CompletableFuture.runAsync(() -> {
            for (DataExport<? extends Serializable, ? extends AbstractOrderQueryParam> dataExport : dataExportList) {
                try {
                    dataExportMap.put(dataExport.getTmplCode(), new ServiceMetaData(dataExport));
                } catch (Exception e) {
                    logger.error("加载文件导出服务异常：{}, {}", dataExport.getTmplCode(), ClassUtil.getTargetClass(dataExport).getName());
                    throw e;
                }
            }
        }).whenComplete((r, e) -> {
            if (e != null) {
                logger.error("初始化数据导出服务异常：", e);
                return;
            }
            logger.info("initialized DataExportService：{}", String.join(",", dataExportMap.keySet()));
        });
    }

    public static class ServiceMetaData {
        private final DataExport dataExport;
        private final Class<? extends Serializable> dataType;
        private final Class<? extends AbstractOrderQueryParam> paramType;
        private final Class<?> dataExportClass;
        private final Method method;
        private final boolean hasNewExportMethod;
        private final Method exportMethod;
        private final Method exportMethodCompatible;

        public <T extends DataExport<R, P>, R extends Serializable, P extends AbstractOrderQueryParam> ServiceMetaData(T dataExport) {
            this.dataExport = dataExport;

            dataExportClass = AopProxyUtils.ultimateTargetClass(dataExport);

            // 泛型类型
            final Type[] arguments = ((ParameterizedType) dataExportClass.getGenericInterfaces()[0]).getActualTypeArguments();
            dataType = (Class<? extends Serializable>) arguments[0];
            paramType = (Class<? extends AbstractOrderQueryParam>) arguments[1];

            // 方法
            method = obtainMethod(this.dataExportClass, paramType);
            Assert.notNull(method, () -> this.dataExportClass.getName() + "未发现有效的导出方法");

            // 新的数据导出方法
            exportMethod = obtainExportMethod(dataExport, paramType);
            exportMethodCompatible = obtainExportMethodCompatible(dataExport, paramType);
            Assert.isTrue(exportMethod != null || exportMethodCompatible != null,
                    () -> this.dataExportClass.getName() + "未找到导出数据的executeExport方法");
            hasNewExportMethod = exportMethod != null;

            if (!hasNewExportMethod) {
                logger.warn("{}使用了过期的导出方法，请尽快切换成最新的导出方法executeExport()", dataExportClass.getName());
            }

        }

        public DataExport getDataExport() {
            return dataExport;
        }

        public Method getExportMethod() {
            return exportMethod;
        }

        public Class<?> getDataExportClass() {
            return dataExportClass;
        }

        public Method getMethod() {
            return method;
        }

        public Method getExportMethodCompatible() {
            return exportMethodCompatible;
        }

        public Class<? extends Serializable> getDataType() {
            return dataType;
        }

        public Class<? extends AbstractOrderQueryParam> getParamType() {
            return paramType;
        }

        public boolean isHasNewExportMethod() {
            return hasNewExportMethod;
        }

        @SuppressWarnings("unchecked")
        public <R extends Serializable, P extends AbstractOrderQueryParam> PagingVO<R> applyExport(P params, boolean useReflect) {
            try {
                if (useReflect) {
                    if (exportMethod != null) {
                        return (PagingVO<R>) exportMethod.invoke(dataExport, params);
                    } else if (exportMethodCompatible != null) {
                        // 兼容原先的execute方法，当前页从1开始
                        return (PagingVO<R>) exportMethodCompatible.invoke(dataExport, params, params.getCurrent() + 1, params.getSize());
                    }
                }

                if (hasNewExportMethod) {
                    return dataExport.executeExport(params);
                }

                // 兼容原先的execute方法，当前页从1开始
                return dataExport.execute(params, params.getCurrent() + 1, params.getSize());
            } catch (Throwable e) {
                throw new BusinessException("导出数据异常", e);
            }
        }

        @SuppressWarnings("unchecked")
        public <P extends AbstractOrderQueryParam> Class<P> applyGetParamType() {
            return (Class<P>) paramType;
        }

        public String applyGetExportFileName() {
            return dataExport.exportFileName();
        }

        /**
         * 获取每页获取数目
         */
        public int applyGetPageSize() {
            Integer pageSize = dataExport.pageSize();
            if (pageSize == null || pageSize < 1)
                return 50;
            return pageSize;
        }

        /**
         * 列宽
         */
        public int applyGetColWidth() {
            Integer width = dataExport.defaultColumnWidth();
            if (width == null || width < 1)
                return 18;
            return width;
        }

        /**
         * 行高
         */
        public int applyGetRowHeight() {
            Integer height = dataExport.defaultRowHeight();
            if (height == null || height < 1)
                return 18;
            return height;
        }

        /**
         * 校验模板是否必需
         */
        public boolean applyIsRequiredTmpl() {
            return Boolean.TRUE.equals(dataExport.requireTmpl());
        }

        private Method obtainMethod(Class<?> exportServiceClass, Class<?> paramType) {
            try {
                return exportServiceClass.getMethod("executeExport", paramType);
            } catch (NoSuchMethodException e) {
                try {
                    return exportServiceClass.getMethod("execute", paramType, int.class, int.class);
                } catch (NoSuchMethodException ex) {
                    return null;
                }
            }
        }

        private Method obtainExportMethod(Object dataExport, Class<?> paramType) {
            try {
                return dataExport.getClass().getDeclaredMethod("executeExport", paramType);
            } catch (Throwable e) {
                return null;
            }
        }

        private Method obtainExportMethodCompatible(Object dataExport, Class<?> paramType) {
            try {
                return dataExport.getClass().getDeclaredMethod("execute", paramType, int.class, int.class);
            } catch (Throwable e) {
                return null;
            }
        }
    }
}
