package com.meltelin.apphub.collect.network;

public class ProductData {
    public String deviceSerial;
    public String deviceName;
    public String wifiId;
    public String wifiModel;
    public String mac;
    public String hostModel;
    public String chipType;
    public String platformType;
    public String odmName;
    public String deviceModel;
    public String productName;
    public String brand;
    public String localeLanguage;
    public String localeRegion;
    public String locale;
    public String timezone;
    public String manufacturer;
}
