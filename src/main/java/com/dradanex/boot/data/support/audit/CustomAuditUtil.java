package com.dradanex.boot.data.support.audit;

import com.dradanex.boot.SpringContextHolder;
import com.dradanex.boot.constant.TenantConstant;
import com.dradanex.boot.customizer.AuditCustomizer;
import com.dradanex.boot.data.config.CloudtDataProperties;
import com.dradanex.boot.provider.TenantClientProvider;
import com.dradanex.boot.provider.UserDetailProvider;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;
import com.dradanex.cloudt.system.dto.SysTenantDTO;

import java.time.LocalDateTime;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * 审计字段填充：创建人、创建时间、修改人、修改时间及租户
 */
public class CustomAuditUtil {

    private CustomAuditUtil() {
    }

    /**
     * 新增时填充
     *
     * @param source 实体
     * @param <T>    实体类型
     * @return 实体
     */
    public static <T> T markCreated(T source) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(source);
        LocalDateTime now = LocalDateTime.now();
        GeneralUserDetails user = currentUser();
        if (user != null) {
            setIfNull(wrapper, "createUserId", user.getUserId());
            setIfNull(wrapper, "creator", auditorName(user));
            setIfNull(wrapper, "tenantOrgId", user.getTenantOrgId());
        }
        setIfNull(wrapper, "createTime", now);
        setIfNull(wrapper, "tenantId", currentTenantId(user));
        fillModified(wrapper, user, now);
        SpringContextHolder.getObjectProvider(AuditCustomizer.class).forEach(customizer -> customizer.onCreate(source));
        return source;
    }

    /**
     * 修改时填充
     *
     * @param source 实体
     * @param <T>    实体类型
     * @return 实体
     */
    public static <T> T markModified(T source) {
        fillModified(PropertyAccessorFactory.forBeanPropertyAccess(source), currentUser(), LocalDateTime.now());
        SpringContextHolder.getObjectProvider(AuditCustomizer.class).forEach(customizer -> customizer.onUpdate(source));
        return source;
    }

    private static void fillModified(BeanWrapper wrapper, GeneralUserDetails user, LocalDateTime now) {
        set(wrapper, "modifyTime", now);
        if (user != null) {
            set(wrapper, "modifyUserId", user.getUserId());
            set(wrapper, "updater", auditorName(user));
        }
    }

    private static GeneralUserDetails currentUser() {
        UserDetailProvider provider = SpringContextHolder.getObjectProvider(UserDetailProvider.class).getIfAvailable();
        return provider == null ? null : provider.currentUser();
    }

    private static Long currentTenantId(GeneralUserDetails user) {
        TenantClientProvider provider = SpringContextHolder.getObjectProvider(TenantClientProvider.class).getIfAvailable();
        if (provider != null && provider.enabledTenant()) {
            // 启用租户时与租户过滤（filterByTenantId）一致：会话租户，没有时为默认租户
            SysTenantDTO tenant = provider.getSessionTenant();
            return tenant == null ? TenantConstant.DEFAULT_TENANT_ID : tenant.getId();
        }
        return user == null ? null : user.getTenantId();
    }

    private static String auditorName(GeneralUserDetails user) {
        CloudtDataProperties properties = SpringContextHolder.getObjectProvider(CloudtDataProperties.class).getIfAvailable();
        if (properties != null && properties.getAuditorType() == CloudtDataProperties.AuditorType.USER_NAME) {
            return user.getUsername();
        }
        return user.getUser().getPrettyName();
    }

    private static void setIfNull(BeanWrapper wrapper, String property, Object value) {
        if (value != null && wrapper.isReadableProperty(property) && wrapper.getPropertyValue(property) == null) {
            set(wrapper, property, value);
        }
    }

    private static void set(BeanWrapper wrapper, String property, Object value) {
        if (value != null && wrapper.isWritableProperty(property)) {
            wrapper.setPropertyValue(property, value);
        }
    }
}
