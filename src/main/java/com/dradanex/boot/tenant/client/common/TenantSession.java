/*
 * Makes the context-package TenantSession available under this package by subclassing it, adding
 * no members.
 */
package com.dradanex.boot.tenant.client.common;

/**
 * Flagged for removal, so compilers warn callers that still reference this subclass.
 */
@Deprecated(since="3.2.0",forRemoval = true)
public class TenantSession extends com.dradanex.boot.context.TenantSession {
}
