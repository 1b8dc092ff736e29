package com.meltelin.apphub.collect.network;

public class LocationInfo {
    public long ts;
    public String lon;
    public String lat;
}
