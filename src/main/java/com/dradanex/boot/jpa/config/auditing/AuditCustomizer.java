package com.dradanex.boot.jpa.config.auditing;

/**
 * JPA特化的自定义审计，已弃用，之后请使用{@link com.dradanex.boot.customizer.AuditCustomizer}
 */
@Deprecated(since = "3.3.0")
public interface AuditCustomizer extends com.dradanex.boot.customizer.AuditCustomizer {

}
