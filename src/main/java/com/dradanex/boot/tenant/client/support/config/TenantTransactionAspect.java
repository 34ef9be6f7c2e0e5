/*
 * Wraps each method annotated with TenantTransaction, or declared in a class so annotated, in a
 * call to the injected TransactionWrapper, passing it a tenant parameter chosen from the
 * annotation and the current security user. cutAround passes the string ISOLATABLE_NONE for
 * operation users when the annotation allows it, and for NONE isolation. Otherwise obtainTenant
 * resolves a SysTenantDTO or null from TenantSession, TenantContextHolder and the user's roles.
 * execute runs the join point inside the wrapper and hands any throwable to
 * ExceptionsUtil.wrapAndThrow.
 */
package com.dradanex.boot.tenant.client.support.config;

import cn.hutool.core.util.ObjectUtil;

import com.dradanex.boot.auth.util.SecurityContextUtil;
import com.dradanex.boot.context.TenantContextHolder;
import com.dradanex.boot.context.TenantSession;
import com.dradanex.boot.exception.BusinessException;
import com.dradanex.boot.util.AspectUtil;
import com.dradanex.boot.util.ExceptionsUtil;
import com.dradanex.boot.wrapper.TransactionWrapper;
import com.dradanex.cloudt.core.annotation.TenantTransaction;
import com.dradanex.cloudt.core.annotation.common.TenantIsolateType;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.Ordered;
import org.springframework.util.Assert;

/**
 * TenantTransactionAspect
 */
@Aspect
public class TenantTransactionAspect implements Ordered {
    /**
     * Takes the join point's call as a lambda together with a parameter that is a SysTenantDTO,
     * null or the string ISOLATABLE_NONE.
     */
    private final TransactionWrapper tenantTransactionWrapper;

    public TenantTransactionAspect(TransactionWrapper tenantTransactionWrapper) {
        this.tenantTransactionWrapper = tenantTransactionWrapper;
    }

    @Pointcut("@annotation(com.dradanex.cloudt.core.annotation.TenantTransaction)")
    private void pointCutMethod() {
    }

    @Pointcut("@within(com.dradanex.cloudt.core.annotation.TenantTransaction)")
    private void pointCutClass() {
    }

    @Around("pointCutClass() || pointCutMethod()")
    public Object cutAround(ProceedingJoinPoint point) throws Throwable {
        TenantTransaction annotation = AspectUtil.getAnnotation(point, TenantTransaction.class);
        // Spring's Assert throws IllegalArgumentException here if no annotation is found, before
        // any user or tenant lookup.
        Assert.notNull(annotation, "未获取到TenantTransaction注解信息");

        // May be null, so the operation check below and obtainTenant both test for null before
        // calling methods on it.
        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();

        // 是否支持OPERATION用户无租户环境
        if (annotation.supportOperation() && currentUser != null && currentUser.isOperation()) {
            // Operation users skip the tenant lookup only when supportOperation is set; otherwise
            // they go through the isolate-type rules like any other user.
            return execute(point, "ISOLATABLE_NONE");
        }
        // 是否为无需存在多租户的标识
        if (annotation.isolateType() == TenantIsolateType.NONE) {
            return execute(point, "ISOLATABLE_NONE");
        }
        // 获取租户信息
        SysTenantDTO tenant = obtainTenant(annotation, currentUser);
        return execute(point, tenant);
    }

    /**
     * 执行切面方法
     *
     * @param point 切入点
     * @param param 参数
     * @return 执行结果
     * @throws Throwable
     */
    private Object execute(ProceedingJoinPoint point, Object param) throws Throwable {
        return tenantTransactionWrapper.apply(() -> {
            try {
                // The lambda cannot throw a checked Throwable, so any failure goes to
                // ExceptionsUtil.wrapAndThrow; the null return only satisfies the lambda's return
                // type.
                return point.proceed();
            } catch (Throwable e) {
                ExceptionsUtil.wrapAndThrow(e);
                return null;
            }
        }, param);
    }

    /**
     * 获取租户信息
     *
     * @param annotation  注解
     * @param currentUser 当前用户
     * @return 租户信息
     */
    private SysTenantDTO obtainTenant(TenantTransaction annotation, GeneralUserDetails currentUser) {
        // 无需获取租户的情况
        TenantIsolateType isolateType = annotation.isolateType();
        // DEFAULT isolation never resolves a tenant, so the wrapper receives null.
        if (isolateType == TenantIsolateType.DEFAULT) {
            return null;
        }
        // 如果Session设置当前会话不存在租户
        if (TenantSession.getUseDefault() || TenantSession.getNoTenant()) {
            return null;
        }
        // 获取Session设置的租户信息
        SysTenantDTO currentTenant = ObjectUtil.defaultIfNull(TenantSession.getCurrentTenant(),
                TenantContextHolder.getCurrentTenant());

        // The session tenant wins over the context holder's; only when both are null does
        // tenantRequired choose between a BusinessException and null.
        if (currentTenant == null) {
            if (annotation.tenantRequired()) {
                throw new BusinessException("未获取到当前租户信息");
            } else {
                return null;
            }
        }

        // 该事务定义了需要租户环境，或无当前用户
        if (isolateType == TenantIsolateType.TENANT || currentUser == null) {
            return currentTenant;
        }

        // 租户及用户隔离模式：管理员及运营用户不限定租户
        if (isolateType == TenantIsolateType.TENANT_USER) {
            // Example: under TENANT_USER a tenant admin gets null and so no tenant restriction,
            // while an ordinary user gets the resolved tenant.
            if (!currentUser.isSystemAdmin() &&
                    !currentUser.isOperation() && !currentUser.isTenantAdmin()) {
                return currentTenant;
            } else {
                return null;
            }
        }
        // Any isolate type not matched above also yields null.
        return null;
    }

    @Override
    public int getOrder() {
        // Integer.MIN_VALUE is the highest Spring precedence, so this advice wraps any other
        // ordered advice on the same method.
        return Integer.MIN_VALUE;
    }
}
