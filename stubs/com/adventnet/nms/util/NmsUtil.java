// Stand-in for the monitoring server's NmsUtil: only what NSFilter calls.
package com.adventnet.nms.util;

public class NmsUtil {

    public static boolean isCentral = Boolean.getBoolean("nms.central");

    public static String GetString(String key) {
        return key;
    }
}
