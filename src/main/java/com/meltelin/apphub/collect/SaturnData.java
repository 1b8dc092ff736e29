/*
 * Static state shared for the whole process by the collection flow: the first-run flag, the device
 * id and the parameters the server returns.
 */
package com.meltelin.apphub.collect;

public class SaturnData {

    public static boolean firstTime = true;
    public static String deviceId;
    public static String serverUrl;
    public static boolean isUpgrade;
    public static boolean amount;
    public static int timeInterval;
    public static int unit;

    /* minimum data collect interval */
    public static final long MINIMUM_INTERVAL = 10000;

}
