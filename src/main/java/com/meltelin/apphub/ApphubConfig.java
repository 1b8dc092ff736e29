/*
 * Process-wide debug logging switches, all on until Apphub.setDebug changes them.
 */
package com.meltelin.apphub;

public class ApphubConfig {
    public static boolean DEBUG = true;
    public static boolean DEBUG_PROVISION = true;
    public static boolean DEBUG_COLLECT = true;
}
