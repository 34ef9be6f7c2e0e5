package com.dradanex.boot.log.model.bo;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * <p>
 * 请求日志基类
 * </p>
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public abstract class BaseRequestLogBO implements Serializable {
    private static final long serialVersionUID = 2652358196186371064L;

    /**
     * 请求的token，用于解析平台、客户端、用户
     */
    private String token;

    /**
     * 请求体
     */
    private List<Object> requestBody;

    /**
     * 异常
     */
    private transient Throwable throwable;

    /**
     * 请求时间
     */
    private LocalDateTime requestTime;

    /**
     * 响应时间
     */
    private LocalDateTime responseTime;

    /**
     * 请求浏览器user-agent
     */
    private String userAgent;

    /**
     * 请求方式
     */
    private String method;

    /**
     * 请求内容类型
     */
    private String reqContentType;

    /**
     * 请求路径
     */
    private String uri;

    /**
     * 请求接口名称
     */
    private String operation;

    /**
     * 请求端IP
     */
    private String reqIp;

    /**
     * 请求端外网IP
     */
    private String reqOuterIp;

    /**
     * 请求路径查询参数
     */
    private String queryParams;

    /**
     * 状态码
     */
    private Integer resultCode;

    /**
     * 响应结果信息
     */
    private String msg;
}
