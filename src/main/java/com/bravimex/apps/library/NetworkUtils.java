package com.bravimex.apps.library;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The device's IPv4 address on the local network. The system property "bravimex.local.ip", when
 * set (e.g. to 127.0.0.1), is answered instead.
 */
public class NetworkUtils {

    public static String getLocalIpAddress() {
        String setting = System.getProperty("bravimex.local.ip");
        if (setting != null && setting.trim().length() > 0) {
            return setting.trim();
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
