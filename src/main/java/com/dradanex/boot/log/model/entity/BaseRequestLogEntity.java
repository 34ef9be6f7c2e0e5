/*
 * Maps the columns shared by request log records as a JPA mapped superclass. Each subclass, such
 * as the login log, inherits these columns into its own table, and this class has no table of its
 * own. It holds request timing, caller identity, client details, request content, the serving
 * instance and the outcome. Every setter stores its value and returns this, so calls can be
 * chained. Nothing here validates or derives a value, so callers fill each field themselves.
 */
package com.dradanex.boot.log.model.entity;

import com.dradanex.cloudt.common.annotation.Comment;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

/**
 * <p>
 * 基础请求日志抽象Entity
 * </p>
 *
 */
@MappedSuperclass
public abstract class BaseRequestLogEntity implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after compatible edits to the class; the
     * login log subclass declares its own value.
     */
    private static final long serialVersionUID = -5007565668862753327L;

    /**
     * The persistence provider assigns the key through the generator named el-id when the entity
     * is persisted, so callers do not set it before saving.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "el-id")
    @Comment("主键ID")
    @Column
    private Long id;

    /**
     * 请求时间
     */
    @Comment("请求时间")
    @Column
    private LocalDateTime requestTime;

    /**
     * 响应时间
     */
    @Comment("响应时间")
    @Column
    private LocalDateTime responseTime;

    /**
     * 访问耗时，毫秒
     */
    @Comment("访问耗时，毫秒")
    @Column
    private Long cost;

    /**
     * 请求平台编码，
     */
    @Comment("请求平台编码")
    @Column
    private String platformCode;

    /**
     * 请求OAuth2客户端ID
     */
    @Comment("请求OAuth2客户端ID")
    @Column
    private String clientId;

    /**
     * 请求用户Id
     */
    @Comment("请求用户Id")
    @Column
    private Long userId;

    /**
     * 请求用户名
     */
    @Comment("请求用户名")
    @Column
    private String username;

    /**
     * 请求浏览器类型
     */
    @Comment("请求浏览器类型")
    @Column
    private String browser;

    /**
     * 请求浏览器user-agent
     */
    @Comment("请求浏览器user-agent")
    @Column
    private String userAgent;

    /**
     * 请求方式，（GET、POST、DELETE、PUT、PATCH）
     */
    @Comment("请求方式，（GET、POST、DELETE、PUT、PATCH）")
    @Column
    private String method;

    /**
     * 请求内容类型
     */
    @Comment("请求内容类型")
    @Column
    private String reqContentType;

    /**
     * 请求路径
     */
    @Comment("请求路径")
    @Column
    private String uri;

    /**
     * 请求接口名称，默认swagger注解获取
     */
    @Comment("请求接口名称，默认swagger注解获取")
    private String operation;

    /**
     * 请求端IP
     */
    @Comment("请求端IP")
    @Column
    private String reqIp;

    /**
     * 请求端外网IP
     */
    @Comment("请求端外网IP")
    @Column
    private String reqOuterIp;

    /**
     * 请求归属地
     */
    @Comment("请求归属地")
    @Column
    private String address;

    /**
     * 请求路径查询参数
     */
    @Comment("请求路径查询参数")
    @Column(length = 3000)
    private String queryParams;

    /**
     * 请求体body，JSON格式数据，脱敏的数据
     */
    @Comment("请求体body，JSON格式数据，脱敏的数据")
    @Column
    @Lob
    private String requestBodyTxt;

    /**
     * 服务端实例
     */
    @Comment("服务端实例")
    @Column
    private String serverInstance;

    /**
     * 服务端实例IP
     */
    @Comment("服务端实例IP")
    @Column
    private String serverInstanceIp;

    /**
     * 服务端应用编码，如cloudt-system
     */
    @Comment("服务端应用编码，如cloudt-system")
    @Column
    private String appCode;

    /**
     * 状态码
     */
    @Comment("状态码")
    @Column
    private Integer resultCode;

    /**
     * 是否请求成功
     */
    @Comment("是否请求成功")
    @Column
    private Boolean success;

    /**
     * 响应结果信息
     */
    @Comment("响应结果信息")
    @Column
    private String msg;

    /**
     * 异常详细信息
     */
    @Comment("异常详细信息")
    @Column
    @Lob
    private String exception;

    /**
     * Getters return the stored field unchanged; because all fields are wrapper or reference
     * types, any of them may be null when it was never set or the column held null.
     */
    public Long getId() {
        return id;
    }

    public LocalDateTime getRequestTime() {
        return requestTime;
    }

    public LocalDateTime getResponseTime() {
        return responseTime;
    }

    /**
     * Elapsed time in milliseconds, stored as given: nothing here computes it from requestTime and
     * responseTime, so a caller that records 10:00:00.000 and 10:00:00.250 must itself set 250 to
     * keep the three consistent.
     */
    public Long getCost() {
        return cost;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public String getClientId() {
        return clientId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getBrowser() {
        return browser;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getMethod() {
        return method;
    }

    public String getReqContentType() {
        return reqContentType;
    }

    public String getUri() {
        return uri;
    }

    public String getOperation() {
        return operation;
    }

    public String getReqIp() {
        return reqIp;
    }

    public String getReqOuterIp() {
        return reqOuterIp;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The column is declared with a length of 3000, so a query string longer than 3000 characters
     * does not fit the column as declared.
     */
    public String getQueryParams() {
        return queryParams;
    }

    /**
     * Mapped as a large object column, so unlike queryParams it has no declared length limit;
     * according to its field comment it holds the masked JSON body.
     */
    public String getRequestBodyTxt() {
        return requestBodyTxt;
    }

    public String getServerInstance() {
        return serverInstance;
    }

    public String getServerInstanceIp() {
        return serverInstanceIp;
    }

    public String getAppCode() {
        return appCode;
    }

    /**
     * Stored separately from success; nothing in this class keeps the status code and the success
     * flag in agreement.
     */
    public Integer getResultCode() {
        return resultCode;
    }

    /**
     * Named getSuccess rather than isSuccess because the field is the Boolean wrapper, which can
     * also be null, distinct from false, when no outcome was recorded.
     */
    public Boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Like requestBodyTxt, this is mapped as a large object, so long stack details have no
     * declared length limit.
     */
    public String getException() {
        return exception;
    }

    /**
     * Each setter assigns its field and returns this typed as BaseRequestLogEntity. On a subclass
     * instance, a chain that calls one of these setters narrows the static type. Subclass setters
     * must therefore come earlier in the chain, or the result must be cast.
     */
    public BaseRequestLogEntity setId(Long id) {
        this.id = id;
        return this;
    }

    public BaseRequestLogEntity setRequestTime(LocalDateTime requestTime) {
        this.requestTime = requestTime;
        return this;
    }

    public BaseRequestLogEntity setResponseTime(LocalDateTime responseTime) {
        this.responseTime = responseTime;
        return this;
    }

    public BaseRequestLogEntity setCost(Long cost) {
        this.cost = cost;
        return this;
    }

    public BaseRequestLogEntity setPlatformCode(String platformCode) {
        this.platformCode = platformCode;
        return this;
    }

    public BaseRequestLogEntity setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public BaseRequestLogEntity setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public BaseRequestLogEntity setUsername(String username) {
        this.username = username;
        return this;
    }

    public BaseRequestLogEntity setBrowser(String browser) {
        this.browser = browser;
        return this;
    }

    public BaseRequestLogEntity setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public BaseRequestLogEntity setMethod(String method) {
        this.method = method;
        return this;
    }

    public BaseRequestLogEntity setReqContentType(String reqContentType) {
        this.reqContentType = reqContentType;
        return this;
    }

    public BaseRequestLogEntity setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public BaseRequestLogEntity setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public BaseRequestLogEntity setReqIp(String reqIp) {
        this.reqIp = reqIp;
        return this;
    }

    public BaseRequestLogEntity setReqOuterIp(String reqOuterIp) {
        this.reqOuterIp = reqOuterIp;
        return this;
    }

    public BaseRequestLogEntity setAddress(String address) {
        this.address = address;
        return this;
    }

    public BaseRequestLogEntity setQueryParams(String queryParams) {
        this.queryParams = queryParams;
        return this;
    }

    public BaseRequestLogEntity setRequestBodyTxt(String requestBodyTxt) {
        this.requestBodyTxt = requestBodyTxt;
        return this;
    }

    public BaseRequestLogEntity setServerInstance(String serverInstance) {
        this.serverInstance = serverInstance;
        return this;
    }

    public BaseRequestLogEntity setServerInstanceIp(String serverInstanceIp) {
        this.serverInstanceIp = serverInstanceIp;
        return this;
    }

    public BaseRequestLogEntity setAppCode(String appCode) {
        this.appCode = appCode;
        return this;
    }

    public BaseRequestLogEntity setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    /**
     * Sets only the flag; resultCode and msg must be set by their own calls to describe the same
     * outcome.
     */
    public BaseRequestLogEntity setSuccess(Boolean success) {
        this.success = success;
        return this;
    }

    public BaseRequestLogEntity setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public BaseRequestLogEntity setException(String exception) {
        this.exception = exception;
        return this;
    }
}
