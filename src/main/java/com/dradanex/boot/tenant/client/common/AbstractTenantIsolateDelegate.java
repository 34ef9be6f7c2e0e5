/*
 * Runs a supplier inside a chosen tenant context, kept as flags and a current tenant in
 * TenantSession, and puts the previous state back afterwards. apply turns its parameter into a
 * tenant with convertSubject and picks one of three paths: no-tenant mode for the
 * "ISOLATABLE_NONE" marker, the default tenant for a null or OPERATION-type tenant, or a specific
 * tenant. On an isolated run, the value from the subclass hook beforeApply is handed to
 * afterCompletion along with the result or the exception. A nested call that finds the same state
 * already in place just runs the supplier, with no hooks.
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
 * 租户隔离数据执行回调
 *
 */
public abstract class AbstractTenantIsolateDelegate<E> implements BaseCallbackWrapper {
    private static final Logger logger = CloudtBootLoggerFactory.TENANT_TRANSACTION.getLogger(AbstractTenantIsolateDelegate.class);

    /**
     * Can receive null, for example when the parameter was null or the lookup found nothing;
     * returning false runs the supplier with no session changes and no hooks.
     */
    protected abstract boolean supportApply(SysTenantDTO tenant);

    /**
     * The tenant is null on the default-tenant path.
     */
    protected abstract <R> E beforeApply(Supplier<R> supplier, SysTenantDTO tenant);

    /**
     * isDefaultTenant is true on both the no-tenant and default paths; on failure returnValue is
     * null, and beforeData is null if beforeApply itself threw.
     */
    protected abstract <R> void afterCompletion(R returnValue, E beforeData, boolean isDefaultTenant, Exception exp);

    /**
     * 执行回调方法
     *
     * @param supplier 回调方法
     * @param param    回调参数，支持{@link SysTenantDTO}、{@link GeneralUserDetails}、{@link SysUserDTO}、Long(租户ID)、String(租户ID)类型
     * @param <R>      回调方法返回值类型
     * @param <T>      参数主体类型
     * @return 回调方法执行结果
     * @throws IllegalArgumentException 参数类型未知时抛出
     */
    public <R, T> R apply(Supplier<R> supplier, T param) {
        // The marker is checked before conversion, because convertSubject would otherwise try to
        // parse any String as a numeric tenant id.
        if ("ISOLATABLE_NONE".equals(param)) {
            logger.debug("不使用租户隔离");
            return applyNot(supplier);
        }

        SysTenantDTO tenant = convertSubject(param);
        if (!supportApply(tenant)) {
            return supplier.get();
        }
        // A null tenant also arises when tenancy is disabled, since TenantClient.getTenant then
        // returns null.
        if (tenant == null || tenant.getType() == TenantType.OPERATION) {
            logger.debug("使用默认租户");
            return applyDefault(supplier, false);
        }

        logger.debug("使用指定租户：{}", tenant.getTenantCode());
        return applyTenant(supplier, tenant);
    }

    private <T> SysTenantDTO convertSubject(T subject) {
        if (subject == null) {
            return null;
        }

        if (subject instanceof SysTenantDTO) {
            return (SysTenantDTO) subject;
        } else if (subject instanceof GeneralUserDetails user) {
            return user.getTenant();
        } else if (subject instanceof SysUserDTO) {
            return ((SysUserDTO) subject).getSysTenantVO();
        } else if (subject instanceof Long) {
            return TenantClient.getTenant((Long) subject);
        } else if (subject instanceof String) {
            // Non-numeric text such as "abc" makes Long.valueOf throw NumberFormatException.
            return TenantClient.getTenant(Long.valueOf((String) subject));
        } else {
            throw new IllegalArgumentException("未知参数主体类型");
        }
    }

    private <R> R applyNot(Supplier<R> supplier) {
        // 线程内不使用租户
        boolean hasNot = TenantSession.getNoTenant();
        // An outer call already owns the flag and its hooks, so running directly keeps this call's
        // finally from clearing the flag early.
        if (hasNot) {
            return supplier.get();
        }
        TenantSession.setNoTenant();
        try {
            // 禁用租户隔离视为使用默认租户
            return applyDefault(supplier, true);
        } finally {
            TenantSession.clearNoTenant();
        }
    }

    private <R> R applyDefault(Supplier<R> supplier, boolean forNot) {
        // 已使用默认租户
        boolean hasDefault = TenantSession.getUseDefault();
        // When forNot is true the hooks run even if UseDefault is already set, because the flag
        // itself is left untouched on that path.
        if (hasDefault && !forNot) {
            return supplier.get();
        }
        if (!forNot) {
            // 禁用租户隔离并不直接使用默认租户，而是因为没有租户才使用默认租户
            TenantSession.setUseDefault();
        }
        // Declared outside the try so the catch can pass along whatever beforeApply produced, or
        // null if it threw.
        E beforeData = null;
        try {
            beforeData = beforeApply(supplier, null);
            R returnValue = supplier.get();
            executeCompletion(returnValue, beforeData, true, null);
            return returnValue;
        } catch (Exception exp) {
            executeCompletion(null, beforeData, true, exp);
            // Supplier declares no checked exceptions, so this rethrow keeps the original
            // unchecked type.
            throw exp;
        } finally {
            // Only clears the flag this call set, so an outer no-tenant call keeps its own state.
            if (!forNot) {
                TenantSession.clearUseDefault();
            }
        }
    }

    /**
     * The no-tenant and default flags are cleared first so code inside the supplier sees this
     * tenant through getSessionTenant, and both are set again in the finally.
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

        // Example: session tenant id 5, requested id 5 and no flags set, so the supplier runs
        // directly with no hooks; if either flag was set, the switch always happens.
        if (!hasNot && !hasUsedDefault) {
            // 当前已有租户且租户相同时直接执行
            // 禁用租户和使用默认租户情况是为了使用新租户而清除的，不应该此处过滤掉执行
            SysTenantDTO currentTenant = TenantClient.getSessionTenant();
            // Ids are compared as primitive values, so equal ids held in different Long objects
            // match.
            if (currentTenant != null && currentTenant.getId().longValue() == tenant.getId().longValue()) {
                return supplier.get();
            }
        }

        // 设置新租户
        SysTenantDTO previousTenant = TenantSession.getCurrentTenant();
        TenantSession.setCurrentTenant(tenant);
        E beforeData = null;
        try {
            beforeData = beforeApply(supplier, tenant);
            R returnValue = supplier.get();
            executeCompletion(returnValue, beforeData, false, null);
            return returnValue;
        } catch (Exception exp) {
            logger.error("业务异常：", exp);
            executeCompletion(null, beforeData, false, exp);
            throw exp;
        } finally {
            // 恢复原租户
            if (previousTenant == null) {
                TenantSession.clearCurrentTenant();
            } else {
                TenantSession.setCurrentTenant(previousTenant);
            }
            // 恢复默认租户使用
            if (hasUsedDefault) {
                TenantSession.setUseDefault();
            }
            // 恢复禁用租户
            if (hasNot) {
                TenantSession.setNoTenant();
            }
        }
    }

    /**
     * Both success and failure paths on both isolated routes funnel through here to reach the
     * subclass hook.
     */
    private <R> void executeCompletion(R returnValue, E beforeData, boolean isDefaultTenant, Exception exp) {
        afterCompletion(returnValue, beforeData, isDefaultTenant, exp);
    }

}
