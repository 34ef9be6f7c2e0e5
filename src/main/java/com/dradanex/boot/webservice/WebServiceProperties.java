/*
 * Holds the settings bound under the elitesland.webservice prefix: an on/off switch, the servlet
 * path that serves published services, a list of key-to-address pairs for clients, and the
 * packages scanned for client interfaces. When bound as configuration properties, validation
 * requires a non-blank path starting with a slash. It also cascades into each address entry, so
 * both fields of every entry must be non-blank.
 */
package com.dradanex.boot.webservice;

import java.util.List;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * 说明：WebService配置
 */
@ConfigurationProperties(prefix = WebServiceProperties.CONFIG_PREFIX)
@Validated
public class WebServiceProperties {

    /**
     * Shared by the client registrar's direct binding and the auto-configuration's enabled
     * condition, so changing it moves every setting at once.
     */
    public static final String CONFIG_PREFIX = "elitesland.webservice";

    /**
     * 是否启用WebService，默认不启用
     */
    private Boolean enabled = Boolean.FALSE;

    /**
     * Servlet路径，默认 "/services"
     */
    @NotBlank
    @Pattern(regexp = "/[^?#]*", message = "路径必须以/开始")
    private String servicePath = "/services";

    /**
     * 接口客户端地址配置
     */
    @Valid
    private List<ConsumerAddress> consumerAddresses;

    /**
     * 客户端扫描包
     */
    private Set<String> consumerPackages;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    public List<ConsumerAddress> getConsumerAddresses() {
        return consumerAddresses;
    }

    public void setConsumerAddresses(List<ConsumerAddress> consumerAddresses) {
        this.consumerAddresses = consumerAddresses;
    }

    public Set<String> getConsumerPackages() {
        return consumerPackages;
    }

    public void setConsumerPackages(Set<String> consumerPackages) {
        this.consumerPackages = consumerPackages;
    }

    /**
     * One client endpoint entry. resolveAddress returns the address of the first entry whose
     * addressKey matches, so a later entry with a duplicate key is never used.
     */
    public static class ConsumerAddress {
        @NotBlank
        private String addressKey;

        @NotBlank
        private String address;

        public String getAddressKey() {
            return addressKey;
        }

        public void setAddressKey(String addressKey) {
            this.addressKey = addressKey;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

}
