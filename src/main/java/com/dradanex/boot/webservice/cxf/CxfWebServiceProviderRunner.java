/*
 * Serves web services through Apache CXF. It registers a CXFServlet under the configured service
 * path and publishes each implementation as a JAX-WS endpoint on the shared SpringBus. The servlet
 * takes load-on-startup and init parameters from CXF's own servlet settings. Endpoint paths passed
 * to publish2 are resolved under the servlet mapping.
 */
package com.dradanex.boot.webservice.cxf;

import com.dradanex.boot.webservice.core.AbstractWebServiceProviderRunner;
import com.dradanex.cloudt.common.base.annotation.webservice.WebServiceProvider;

import java.util.Map;

import org.apache.cxf.bus.spring.SpringBus;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.spring.boot.autoconfigure.CxfProperties;
import org.apache.cxf.transport.servlet.CXFServlet;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * 说明：springboot集成cxf
 */
@ConditionalOnClass(SpringBus.class)
public class CxfWebServiceProviderRunner extends AbstractWebServiceProviderRunner {

    private final CxfProperties cxfProperties;
    private final SpringBus bus;

    public CxfWebServiceProviderRunner(CxfProperties cxfProperties, SpringBus bus) {
        this.cxfProperties = cxfProperties;
        this.bus = bus;
    }

    @Bean("cxfServletRegistration")
    public ServletRegistrationBean<CXFServlet> cxfServletRegistration() {
        String basePath = properties.getServicePath();
        String servicePath;
        if (basePath.endsWith("/")) {
            // /webservices/
            servicePath = basePath + "*";
        } else {
            // /webservices
            servicePath = basePath + "/*";
        }
        ServletRegistrationBean<CXFServlet> servlet = new ServletRegistrationBean<>(new CXFServlet(), servicePath);
        CxfProperties.Servlet cxfServlet = cxfProperties.getServlet();
        // Copies load-on-startup and every init parameter from CXF's servlet settings onto this
        // registration.
        servlet.setLoadOnStartup(cxfServlet.getLoadOnStartup());
        for (Map.Entry<String, String> entry : cxfServlet.getInit().entrySet()) {
            servlet.addInitParameter(entry.getKey(), entry.getValue());
        }
        return servlet;
    }

    @Override
    public void publish2(Object serviceImpl, String beanName, WebServiceProvider serviceProviderAnnotation) {
        // Creates a new endpoint on each call and publishes it at the annotation's path, relative
        // to the servlet mapping; the endpoint object is not kept.
        new EndpointImpl(bus, serviceImpl).publish(serviceProviderAnnotation.path());
    }
}
