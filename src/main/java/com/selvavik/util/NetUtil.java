/*
 * Network helpers that convert IPv4 addresses between host names, InetAddress objects, dotted
 * strings and ints, and that name telephony network types. The int formats differ:
 * resolveHostToInt and intToAddress put the first octet in the low byte, while dottedIpToInt puts
 * it in the high byte. Their ints are therefore not interchangeable, though the first two
 * round-trip with each other.
 */
package com.selvavik.util;

import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class NetUtil {

    public static int resolveHostToInt(String host) {
        int ip = -1;
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(host);
        }
        catch (UnknownHostException e) {
            return ip;
        }
        byte[] addrBytes = addr.getAddress();
        ip = ((addrBytes[3] & 0xFF) << 24) |
                ((addrBytes[2] & 0xFF) << 16) |
                ((addrBytes[1] & 0xFF) << 8) |
                (addrBytes[0] & 0xFF);
        return ip;
    }

    public static InetAddress intToAddress(int ip) {
        // Always the 4 bytes of the int, highest first, e.g. 10 gives 0, 0, 0, 10.
        byte[] bytes = ByteBuffer.allocate(4).putInt(ip).array();

        // Reversing the bytes puts the low byte first, undoing resolveHostToInt: 0x0A01A8C0
        // becomes 192, 168, 1, 10.
        for (int i = 0; i < bytes.length / 2; i++) {
            byte t = bytes[i];
            bytes[i] = bytes[bytes.length - i - 1];
            bytes[bytes.length - i - 1] = t;
        }

        InetAddress inet = null;
        try {
            inet = InetAddress.getByAddress(bytes);
        }
        catch (UnknownHostException uhEx) {
            // address stays null
        }
        return inet;
    }

    public static int dottedIpToInt(String addr) {
        String[] pieces = addr.split("\\.");
        long ip = 0;
        for (int i = 0; i < pieces.length; i++) {
            int power = 3 - i;
            // Each octet is reduced mod 256, so 300 becomes 44. A non-numeric piece throws
            // NumberFormatException.
            int octet = Integer.parseInt(pieces[i]) % 256;
            // Fewer than four pieces fill only the high bytes, so "10.1" gives 10*256^3 + 1*256^2.
            ip += ((octet) * Math.pow(256, power));
        }
        return (int) ip;
    }

    /**
     * Maps the listed TelephonyManager constants to short names. Any other value, such as
     * NETWORK_TYPE_UNKNOWN or NETWORK_TYPE_NR, gives "UNKNOWN".
     */
    public static String getNetworkTypeName(int networkType) {
        String networkTypeName;
        if (networkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
            networkTypeName = "1xRTT";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
            networkTypeName = "CDMA";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
            networkTypeName = "EDGE";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_EHRPD) {
            networkTypeName = "EHRPD";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
            networkTypeName = "EVDO_0";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            networkTypeName = "EVDO_A";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
            networkTypeName = "EVDO_B";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
            networkTypeName = "GPRS";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
            networkTypeName = "HSDPA";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_HSPA) {
            networkTypeName = "HSPA";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
            networkTypeName = "HSPAP";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_HSUPA) {
            networkTypeName = "HSUPA";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_IDEN) {
            networkTypeName = "IDEN";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            networkTypeName = "LTE";
        }
        else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
            networkTypeName = "UMTS";
        }
        else {
            networkTypeName = "UNKNOWN";
        }
        return networkTypeName;
    }

}
