/*
 * Carries the details of one logged request, mostly as text fields plus a timestamp; Lombok
 * supplies the accessors while the hand-written toString renders every field for log output.
 */
package com.dradanex.boot.log.model.bo;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and a no-argument constructor, but skips
 * toString because the class declares its own.
 */
@Data
public class OperationLogVO {


    private String triggerTerminal; //触发终端

    private String sysModel;        //系统模块

    private String operationType;    //操作类型

    private String operationUser; //操作用户

    private String operationUrl;//操作api url

   /**
    * The only non-text field; toString prints it through LocalDateTime's ISO-8601 form.
    */
   private  LocalDateTime operationTime; //操作时间

    private String operationIp;     //操作IP

    private String operationStatus;  //操作状态

    private String requestParam;  //请求参数

    private String responseParam;//响应参数

    private String logId;

    private String requestMethod; //请求方式

    private String exceptionDesc; //异常描述


    @Override
    public String toString() {
        // Each field prints as [name='value'], and a null field shows as null, so logId "7" starts
        // the output as OperationLogVO-Log-Use{[logId='7'], ...
        return "OperationLogVO-Log-Use{" +
                "[logId='" + logId +"'], " +
                "[triggerTerminal='" + triggerTerminal + '\'' +
                "], [sysModel='" + sysModel + '\'' +
                "], [operationUser='" + operationUser + '\'' +
                "], [operationUrl='" + operationUrl + '\'' +
                "], [operationType='" + operationType + '\'' +
                "], [operationTime='" + operationTime + '\'' +
                "], [operationIp='" + operationIp + '\'' +
                "], [operationStatus='" + operationStatus + '\'' +
                "], [requestParam='" + requestParam + '\'' +
                "], [responseParam='" + responseParam + '\'' +
                "], [requestMethod='" + requestMethod + '\'' +
                "], [exceptionDesc='" + exceptionDesc +
                "']}";
    }
}
