package com.meltelin.apphub.collect.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a registration or upload; toString gives the JSON sent. A null field is left out.
 */
public class PostData {
    public String deviceId;
    public String appName;
    public int versionCode;
    public String appVersion;
    public int uploadType;
    public String localTime;
    public ProductData product;
    public HardwareParamsData hardwareParams;
    public SystemData system;
    public LocationInfo[] locInfo;
    public ApplicationData[] appList;
    public ApplicationData[] appRunData;

    private void writeToJson(JSONObject json) throws JSONException {
        json.put("deviceId", deviceId);
        json.put("appName", appName);
        json.put("versionCode", versionCode);
        json.put("appVersion", appVersion);
        json.put("uploadType", uploadType);
        json.put("localTime", localTime);
        if (product != null) {
            JSONObject p = new JSONObject();
            p.put("deviceSerial", product.deviceSerial);
            p.put("deviceName", product.deviceName);
            p.put("wifiId", product.wifiId);
            p.put("wifiModel", product.wifiModel);
            p.put("mac", product.mac);
            p.put("hostModel", product.hostModel);
            p.put("chipType", product.chipType);
            p.put("platformType", product.platformType);
            p.put("odmName", product.odmName);
            p.put("deviceModel", product.deviceModel);
            p.put("productName", product.productName);
            p.put("brand", product.brand);
            p.put("localeLanguage", product.localeLanguage);
            p.put("localeRegion", product.localeRegion);
            p.put("locale", product.locale);
            p.put("timezone", product.timezone);
            p.put("manufacturer", product.manufacturer);
            json.put("product", p);
        }
        if (hardwareParams != null) {
            JSONObject h = new JSONObject();
            h.put("ram", hardwareParams.ram);
            h.put("rom", hardwareParams.rom);
            h.put("tfSize", hardwareParams.tfSize);
            h.put("screenSize", hardwareParams.screenSize);
            h.put("resolution", hardwareParams.resolution);
            h.put("batteryCapacity", hardwareParams.batteryCapacity);
            json.put("hardwareParams", h);
        }
        if (system != null) {
            JSONObject s = new JSONObject();
            s.put("os", system.os);
            s.put("osVersion", system.osVersion);
            s.put("kernelVersion", system.kernelVersion);
            s.put("systemMode", system.systemMode);
            json.put("system", s);
        }
        if (locInfo != null) {
            JSONArray locations = new JSONArray();
            for (LocationInfo info : locInfo) {
                JSONObject l = new JSONObject();
                l.put("ts", info.ts);
                l.put("lon", info.lon);
                l.put("lat", info.lat);
                locations.put(l);
            }
            json.put("locInfo", locations);
        }
        json.put("appList", toJson(appList));
        json.put("appRunData", toJson(appRunData));
    }

    private static JSONArray toJson(ApplicationData[] apps) throws JSONException {
        if (apps == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (ApplicationData app : apps) {
            JSONObject a = new JSONObject();
            a.put("pkg", app.pkg);
            a.put("name", app.name);
            a.put("version", app.version);
            a.put("perm", app.perm);
            if (app.runData != null) {
                JSONArray runs = new JSONArray();
                for (ApplicationData.RunData run : app.runData) {
                    JSONObject r = new JSONObject();
                    r.put("date", run.date);
                    r.put("count", run.count);
                    r.put("duration", run.duration);
                    runs.put(r);
                }
                a.put("runData", runs);
            }
            array.put(a);
        }
        return array;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            writeToJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
