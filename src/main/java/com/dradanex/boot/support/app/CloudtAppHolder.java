package com.dradanex.boot.support.app;

/**
 * 当前应用信息
 */
public class CloudtAppHolder {

    private static String appCode;
    private static String serverIp;
    private static int serverPort;

    private CloudtAppHolder() {
    }

    /**
     * 应用编码，即spring.application.name
     *
     * @return 应用编码
     */
    public static String getAppCode() {
        return appCode;
    }

    /**
     * 服务IP
     *
     * @return IP
     */
    public static String getServerIp() {
        return serverIp;
    }

    /**
     * 服务端口
     *
     * @return 端口
     */
    public static int getServerPort() {
        return serverPort;
    }

    /**
     * 服务实例标识
     *
     * @return ip:port
     */
    public static String getServerInstance() {
        return serverIp + ":" + serverPort;
    }

    static void setAppCode(String appCode) {
        CloudtAppHolder.appCode = appCode;
    }

    static void setServerIp(String serverIp) {
        CloudtAppHolder.serverIp = serverIp;
    }

    static void setServerPort(int serverPort) {
        CloudtAppHolder.serverPort = serverPort;
    }
}
