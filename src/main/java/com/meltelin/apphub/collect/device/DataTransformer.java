/*
 * Maps a filled DeviceData into PostData payloads for the network layer. Each of the two entry
 * points copies the serial as the device id, fills the shared product and location parts through
 * private helpers, and stamps the device's local time. The register payload adds hardware and
 * system sections. The upload payload adds per-app run statistics and, only while
 * SaturnData.firstTime is set, the full installed-app list. Both expect DeviceData.updateData to
 * have run, because the app helpers read appDataList directly.
 */
package com.meltelin.apphub.collect.device;

import android.text.TextUtils;

import com.meltelin.apphub.collect.SaturnData;
import com.meltelin.apphub.collect.network.ApplicationData;
import com.meltelin.apphub.collect.network.HardwareParamsData;
import com.meltelin.apphub.collect.network.LocationInfo;
import com.meltelin.apphub.collect.network.PostData;
import com.meltelin.apphub.collect.network.ProductData;
import com.meltelin.apphub.collect.network.SystemData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DataTransformer {
    
    public static PostData getRegisterData(DeviceData data) {
        PostData  postData = new PostData();
        postData.deviceId = data.serial;//注意：deviceId  取值 serial   这两个参数 
        postData.product = getProductData(data);
        postData.hardwareParams = getHardwareParamsData(data);
        postData.system = getSystemData(data);
        postData.locInfo = getLocation(data);
        
        // Formats the current moment in the device's default time zone as year-month-day
        // hour:minute:second with a 24-hour clock. A new formatter is made per call, since
        // SimpleDateFormat keeps mutable state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        postData.localTime = sdf.format(new Date(System.currentTimeMillis()));
        return postData;
    }
    
    public static PostData getUploadData(DeviceData data) {
        PostData postData = new PostData();
        postData.deviceId = data.serial;
        postData.product = getProductData(data);
        // The app list is attached only while the firstTime flag is set; otherwise appList is left
        // unset here.
        if (SaturnData.firstTime) {
            postData.appList = getAppListData(data);
        }
        postData.appRunData = getAppRunData(data);
        postData.locInfo = getLocation(data);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        postData.localTime = sdf.format(new Date(System.currentTimeMillis()));
        return postData;
    }
    
    private static ProductData getProductData(DeviceData data) {
        ProductData product = new ProductData();
        product.deviceSerial = data.serial;//注意：deviceSerial  取值 serial   这两个参数 
        product.deviceName = data.device;
        product.wifiId = data.wifiSdioId;
        product.wifiModel = data.wifiDriver;
        product.mac = data.mac;
        product.hostModel = data.hardware;
        product.chipType = data.cputype;
        product.platformType = data.platform;
        product.odmName = data.odmName;
        product.deviceModel = data.model;
        product.productName = data.product;
        product.brand = data.brand;
        product.localeLanguage = data.language;
        product.localeRegion = data.country;
        product.locale = data.locale;
        product.timezone = data.timezone;
        product.manufacturer = data.manufacturer;
        return product;
    }
    
    private static HardwareParamsData getHardwareParamsData(DeviceData data) {
        HardwareParamsData hardwareParams = new HardwareParamsData();
        hardwareParams.ram = data.ram;
        hardwareParams.rom = data.rom;
        hardwareParams.tfSize = data.tfSize;
        // The screen size field receives the ro.sf.lcd_density value held in density.
        hardwareParams.screenSize = data.density;  
        // Width and height are joined with an asterisk, so 1920 and 1080 give "1920*1080"; missing
        // properties give "0*0".
        hardwareParams.resolution = data.lcd_x + "*" + data.lcd_y;  
        hardwareParams.batteryCapacity = data.battery;
        return hardwareParams;
    }
    
    private static SystemData getSystemData(DeviceData data) {
        SystemData system = new SystemData();
        system.os = "Android";
        system.osVersion = data.version;  
        system.kernelVersion = data.kernelVersion;
        system.systemMode = data.type;
        return system;
    }
    
    /**
     * Returns null when no location is known. Otherwise it returns a one-element array holding the
     * fix time in milliseconds and the coordinates turned into decimal strings.
     */
    private static LocationInfo[] getLocation(DeviceData data) {
        if (data.location == null) {
            return null;
        }
        LocationInfo info = new LocationInfo();
        info.ts = data.location.getTime();
        info.lon = "" + data.location.getLongitude();
        info.lat = "" + data.location.getLatitude();
        return new LocationInfo[] {info};
    }
    
    /**
     * Builds one ApplicationData per installed app, in the same order as appDataList.
     */
    private static ApplicationData[] getAppListData(DeviceData data) {
        int length = data.appDataList.length;
        ApplicationData[] list = new ApplicationData[length];
        for (int i = 0; i < length; i++) {
            ApplicationData d = new ApplicationData();
            d.pkg = data.appDataList[i].packageName;
            d.name = data.appDataList[i].label;
            d.version = data.appDataList[i].versionName;
            // Granted permission groups are joined with a vertical bar, so CAMERA and LOCATION
            // give "CAMERA|LOCATION". A null group array gives an empty string, and so does an
            // empty array.
            d.perm = data.appDataList[i].grantedPermissionGroup == null?
                    "":TextUtils.join("|", data.appDataList[i].grantedPermissionGroup);
            list[i] = d;
        }
        return  list;
    }
    
    /**
     * Builds run entries only for apps with usage records. Apps whose usageData is null are
     * skipped, so the result can be shorter than appDataList, or empty.
     */
    private static ApplicationData[] getAppRunData(DeviceData data) {
        List<ApplicationData> list = new ArrayList<>();
        for (int i = 0; i< data.appDataList.length; i++) {
            DeviceData.UsageData[] usages = data.appDataList[i].usageData;
            if (usages == null) {
                continue;
            }
            ApplicationData d = new ApplicationData();
            d.pkg = data.appDataList[i].packageName;
            d.name  = data.appDataList[i].label;
            d.version = data.appDataList[i].versionName;
            // Copies each usage record into a RunData slot in the same order, with j as the write
            // index.
            ApplicationData.RunData[] runData = new ApplicationData.RunData[usages.length];
            int j = 0;
            for (DeviceData.UsageData usage : usages) {
                ApplicationData.RunData  rundata = new ApplicationData.RunData();
                rundata.date = usage.date;
                rundata.count = usage.count;
                rundata.duration = usage.duration;
                runData[j++] = rundata;
            }
            d.runData = runData;
            list.add(d);
        }
        return list.toArray(new ApplicationData[list.size()]);
    }

}
