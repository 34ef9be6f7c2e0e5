/*
 * Finds this machine's address by scanning network interfaces in enumeration order. It returns the
 * first IPv4 address that is neither loopback nor link-local, and otherwise falls back to the JDK
 * local-host address.
 */
package com.dradanex.cloudt.context.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 系统工具类
 */
public abstract class SystemUtil {

    /**
     * 获取当前PC的IP地址信息
     * @return IP地址
     */
    public static InetAddress getCurrentAddress(){
        try {
            Enumeration<NetworkInterface> allInterfaces = NetworkInterface.getNetworkInterfaces();
            while (allInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = allInterfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLinkLocalAddress() && !address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address;
                    }
                }
            }

            // Reached only when no interface qualifies; the address returned here may be a
            // loopback address.
            return InetAddress.getLocalHost();
        } catch (Exception e) {
            // Enumeration and lookup failures are rethrown unchecked, keeping the cause.
            throw new IllegalStateException("解析IP异常", e);
        }
    }

}
