package com.meltelin.apphub.collect.network;

public class SystemData {
    public String os;
    public String osVersion;
    public String kernelVersion;
    public String systemMode;
}
