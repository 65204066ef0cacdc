/*
 * Stand-in for the bank pay SDK's IP lookup (not served here): the device's own IPv4 address, read from its
 * network interfaces that are up and not loopback.
 */
package com.ccb.ccbnetpay.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IPUtil {

    public interface GetPhoneIPListener {
        void success(String ip);

        void failed(String msg);
    }

    public static void getIPAddress(GetPhoneIPListener listener) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        listener.success(address.getHostAddress());
                        return;
                    }
                }
            }
            listener.failed("未找到设备的IP地址");
        } catch (SocketException e) {
            listener.failed(e.getMessage());
        }
    }
}
