package com.dradanex.boot.webservice.cxf;

import com.dradanex.boot.webservice.WebServiceProperties;

import org.apache.cxf.spring.boot.autoconfigure.CxfAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Import;

/**
 * 说明： 启动Spring boot 集成Cxf
 */
@ConditionalOnProperty(prefix = WebServiceProperties.CONFIG_PREFIX, name = "enabled", havingValue = "true")
@ConditionalOnClass(value = {
        CxfAutoConfiguration.class}
)
@Import(value = {
        CxfWebServiceProviderRunner.class,
        CxfWebServiceConsumerFactory.class
})
@AutoConfigureBefore(
        name = {"org.apache.cxf.spring.boot.autoconfigure.CxfAutoConfiguration"}
)
public class CxfWebServiceAutoConfiguration {


}
