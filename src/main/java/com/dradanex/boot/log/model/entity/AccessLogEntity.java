package com.dradanex.boot.log.model.entity;

import com.dradanex.cloudt.common.annotation.Comment;

import javax.persistence.Column;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * <p>
 * 接口访问日志
 * </p>
 */
@Table(name = "sys_access_log",
        indexes = {
                @Index(name = "idx_access_log_reqtime", columnList = "requestTime"),
                @Index(name = "idx_access_log_uri", columnList = "uri"),
                @Index(name = "idx_access_log_trace", columnList = "traceId")
        }
)
@Comment("接口访问日志")
@Getter
@Setter
@Accessors(chain = true)
public class AccessLogEntity extends BaseRequestLogEntity {
    private static final long serialVersionUID = 4392457620356421713L;

    /**
     * 跟踪号
     */
    @Comment("跟踪号")
    @Column
    private String traceId;

    /**
     * 处理请求的线程
     */
    @Comment("处理请求的线程")
    @Column
    private String threadId;

    /**
     * 响应体，JSON格式数据，脱敏的数据
     */
    @Comment("响应体，JSON格式数据，脱敏的数据")
    @Column
    @Lob
    private String responseBodyTxt;
}
