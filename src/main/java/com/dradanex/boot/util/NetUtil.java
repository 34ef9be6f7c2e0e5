package com.dradanex.boot.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetUtil {

    private NetUtil() {
    }

    /**
     * Returns the IP of the current server.
     *
     * @return current IP, or null if none
     */
    public static String currentIp() {
        final InetAddress address = getCurrentServerAddress();
        return address == null ? null : address.getHostAddress();
    }

    private static InetAddress getCurrentServerAddress() {
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            // Iterate all NICs (network interface cards)...
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface iface = networkInterfaces.nextElement();
                // Iterate all IP addresses assigned to each card...
                for (final Enumeration<InetAddress> inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements(); ) {
                    final InetAddress inetAddr = inetAddrs.nextElement();
                    if (!inetAddr.isLinkLocalAddress() && !inetAddr.isLoopbackAddress()
                            && inetAddr instanceof Inet4Address) {
                        // Found a non-loopback, non-link-local IPv4 address. Return it immediately...
                        return inetAddr;
                    }
                }
            }
            // No such address found, fall back to returning whatever InetAddress.getLocalHost() returns...
            return InetAddress.getLocalHost();
        } catch (Exception e) {
            throw new IllegalStateException("解析IP异常", e);
        }
    }
}
