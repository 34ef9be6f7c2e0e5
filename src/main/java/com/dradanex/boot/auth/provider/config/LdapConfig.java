package com.dradanex.boot.auth.provider.config;

import com.dradanex.boot.auth.provider.config.properties.LdapProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * ldap配置
 */
@EnableConfigurationProperties(LdapProperties.class)
public class LdapConfig {
}
