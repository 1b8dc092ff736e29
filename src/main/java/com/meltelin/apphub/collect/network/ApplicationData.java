package com.meltelin.apphub.collect.network;

public class ApplicationData {
    public String pkg;
    public String name;
    public String version;
    public String perm;
    public RunData[] runData;

    public static class RunData {
        public String date;
        public int count;
        public long duration;
    }
}
