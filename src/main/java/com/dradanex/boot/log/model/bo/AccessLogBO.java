package com.dradanex.boot.log.model.bo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * <p>
 * 接口访问日志
 * </p>
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class AccessLogBO extends BaseRequestLogBO {
    private static final long serialVersionUID = -3127425385946612397L;

    /**
     * 跟踪号
     */
    private String traceId;

    /**
     * 处理请求的线程
     */
    private String threadId;

    /**
     * 响应体
     */
    private transient Object result;
}
