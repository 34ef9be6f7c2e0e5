package com.dradanex.boot.util;

import com.dradanex.boot.common.annotation.BusinessObject;
import com.dradanex.boot.common.annotation.BusinessObjectOperation;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * 从请求中获取业务对象及业务操作
 */
public final class BusinessObjectUtil {

    private BusinessObjectUtil() {
    }

    /**
     * 获取业务对象编码：请求头 X-Cloudt-BusinessObject，或请求属性中的业务对象、业务操作注解
     *
     * @param request 请求，可为null
     * @return 业务对象编码（不含冒号后缀），没有时为null
     */
    public static String obtainBusinessObjectCode(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String businessObjectCode = request.getHeader("X-Cloudt-BusinessObject");
        if (StringUtils.hasText(businessObjectCode)) {
            return businessObjectCode;
        }

        BusinessObject businessObject = (BusinessObject) request.getAttribute("cloudt-businessObject");
        BusinessObjectOperation businessOperation = (BusinessObjectOperation) request.getAttribute("cloudt-businessObject-operation");
        if (businessOperation == null && businessObject == null) {
            return null;
        }

        if (businessOperation != null) {
            if (BusinessObjectOperation.BUSINESS_OBJECT_NAME_DEFAULT.equals(businessOperation.businessObjectType())) {
                return businessObject == null ? null : businessObject.businessType().split(":")[0];
            } else {
                return businessOperation.businessObjectType().split(":")[0];
            }
        }

        return businessObject.businessType().split(":")[0];
    }

    /**
     * 获取业务操作编码：请求头 X-Cloudt-BusinessOperation，或请求属性中的业务操作注解
     *
     * @param request 请求，可为null
     * @return 业务操作编码，没有时为null
     */
    public static String obtainBusinessOperationCode(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String businessOperationCode = request.getHeader("X-Cloudt-BusinessOperation");
        if (StringUtils.hasText(businessOperationCode)) {
            return businessOperationCode;
        }

        BusinessObjectOperation businessOperation = (BusinessObjectOperation) request.getAttribute("cloudt-businessObject-operation");
        if (businessOperation == null) {
            return null;
        }

        return StringUtils.hasText(businessOperation.operationCode()) ? businessOperation.operationCode() : null;
    }
}
