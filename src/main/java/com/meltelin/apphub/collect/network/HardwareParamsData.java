package com.meltelin.apphub.collect.network;

public class HardwareParamsData {
    public String ram;
    public String rom;
    public String tfSize;
    public int screenSize;
    public String resolution;
    public int batteryCapacity;
}
