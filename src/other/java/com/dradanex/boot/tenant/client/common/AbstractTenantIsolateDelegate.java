/*
 * Runs a Supplier under a chosen tenant context and afterwards puts back the previous context,
 * using the thread-bound flags and current tenant kept in TenantSession. apply picks one of three
 * paths: no tenant (the ISOLATABLE_NONE marker), a specific tenant, or the default tenant. A
 * subclass decides through supportApply whether isolation applies, and wraps each isolated run
 * with beforeApply and afterCompletion. A nested call that asks for a context already in force
 * runs the supplier directly, without the hooks.
 */
package com.dradanex.boot.tenant.client.common;

import com.dradanex.boot.common.CloudtBootLoggerFactory;
import com.dradanex.boot.context.TenantSession;
import com.dradanex.boot.wrapper.BaseCallbackWrapper;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.constant.TenantType;
import com.dradanex.cloudt.system.dto.SysTenantDTO;
import com.dradanex.cloudt.system.vo.SysUserDTO;

import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * 租户隔离代理
 *
 */
public abstract class AbstractTenantIsolateDelegate<E> implements BaseCallbackWrapper {

    private final static Logger logger = CloudtBootLoggerFactory.TENANT_TRANSACTION.getLogger(AbstractTenantIsolateDelegate.class);

    /**
     * Receives the resolved tenant, which may be null; returning false runs the supplier with no
     * context change at all.
     */
    protected abstract boolean supportApply(SysTenantDTO tenant);

    /**
     * Called with a null tenant on the default and no-tenant paths; its return value is handed
     * back to afterCompletion as customParam.
     */
    protected abstract <R> E beforeApply(Supplier<R> supplier, SysTenantDTO tenant);

    /**
     * useDefault is true on the default and no-tenant paths. On failure, result is null and exp
     * holds the exception, and customParam is null if beforeApply itself threw.
     */
    protected abstract <R> void afterCompletion(R result, E customParam, boolean useDefault, Exception exp);

    public <R, T> R apply(Supplier<R> supplier, T param) {
        if ("ISOLATABLE_NONE".equals(param)) {
            logger.debug("不使用租户隔离");
            return applyNot(supplier);
        }
        SysTenantDTO tenant = convertSubject(param);
        if (!supportApply(tenant)) {
            return supplier.get();
        }
        // A null tenant, including one that a Long or String id did not resolve, and an
        // OPERATION-type tenant both take the default path.
        if (tenant != null && tenant.getType() != TenantType.OPERATION) {
            logger.debug("使用指定租户：{}", tenant.getTenantCode());
            return applyTenant(supplier, tenant);
        } else {
            logger.debug("使用默认租户");
            return applyDefault(supplier, false);
        }
    }

    /**
     * A String is parsed as a numeric id, so "42" looks up tenant 42 and a non-numeric string
     * throws NumberFormatException. Any type not listed here throws IllegalArgumentException.
     */
    private <T> SysTenantDTO convertSubject(T subject) {
        if (subject == null) {
            return null;
        } else if (subject instanceof SysTenantDTO) {
            return (SysTenantDTO) subject;
        } else if (subject instanceof GeneralUserDetails user) {
            return user.getTenant();
        } else if (subject instanceof SysUserDTO sysUser) {
            return sysUser.getSysTenantVO();
        } else if (subject instanceof Long) {
            return TenantClient.getTenant((Long) subject);
        } else if (subject instanceof String) {
            return TenantClient.getTenant(Long.parseLong((String) subject));
        } else {
            throw new IllegalArgumentException("未知参数主体类型");
        }
    }

    private <R> R applyNot(Supplier<R> supplier) {
        // When an enclosing call already set the no-tenant flag, the supplier runs directly and
        // the hooks are not called a second time.
        boolean hasNot = TenantSession.getNoTenant();
        if (hasNot) {
            return supplier.get();
        }
        // The flag was unset on entry, so clearing it in finally puts the session back as it was.
        TenantSession.setNoTenant();
        try {
            return applyDefault(supplier, true);
        } finally {
            TenantSession.clearNoTenant();
        }
    }

    private <R> R applyDefault(Supplier<R> supplier, boolean forNot) {
        boolean hasDefault = TenantSession.getUseDefault();
        // With forNot false, an enclosing default run is reused. With forNot true the use-default
        // flag is left alone, because the no-tenant flag already marks the session.
        if (hasDefault && !forNot) {
            return supplier.get();
        }
        if (!forNot) {
            TenantSession.setUseDefault();
        }

        E customParam = null;
        try {
            customParam = beforeApply(supplier, null);
            R result = supplier.get();
            executeCompletion(result, customParam, true, null);
            return result;
        } catch (Exception e) {
            executeCompletion(null, customParam, true, e);
            // An unchecked exception from the supplier or the hooks is rethrown unchanged after
            // afterCompletion has seen it.
            throw e;
        } finally {
            if (!forNot) {
                TenantSession.clearUseDefault();
            }
        }
    }

    /**
     * Both flags are cleared up front and remembered, so getSessionTenant reports the new tenant
     * during the run; finally sets them again.
     */
    private <R> R applyTenant(Supplier<R> supplier, SysTenantDTO tenant) {
        boolean hasNot = TenantSession.getNoTenant();
        if (hasNot) {
            TenantSession.clearNoTenant();
        }

        boolean hasUsedDefault = TenantSession.getUseDefault();
        if (hasUsedDefault) {
            TenantSession.clearUseDefault();
        }

        // Returning here skips the finally below, which is harmless only because neither flag was
        // cleared. When a flag was set, the session tenant had been hidden, so a call for that
        // same tenant must still switch.
        if (!hasNot && !hasUsedDefault) {
            SysTenantDTO currentTenant = TenantClient.getSessionTenant();
            if (currentTenant != null && currentTenant.getId().longValue() == tenant.getId().longValue()) {
                return supplier.get();
            }
        }

        // The previous explicit tenant is saved so that nested switches unwind back to it; when
        // there was none, the slot is cleared instead.
        SysTenantDTO hasUsedTenant = TenantSession.getCurrentTenant();
        TenantSession.setCurrentTenant(tenant);

        E customParam = null;
        try {
            customParam = beforeApply(supplier, tenant);
            R result = supplier.get();
            executeCompletion(result, customParam, false, null);

            return result;
        } catch (Exception e) {
            logger.error("业务异常：", e);
            executeCompletion(null, customParam, false, e);
            throw e;
        } finally {
            if (hasUsedTenant == null) {
                TenantSession.clearCurrentTenant();
            } else {
                TenantSession.setCurrentTenant(hasUsedTenant);
            }
            if (hasUsedDefault) {
                TenantSession.setUseDefault();
            }
            if (hasNot) {
                TenantSession.setNoTenant();
            }
        }
    }

    private <R> void executeCompletion(R result, E customParam, boolean useDefault, Exception exp) {
        afterCompletion(result, customParam, useDefault, exp);
    }
}
