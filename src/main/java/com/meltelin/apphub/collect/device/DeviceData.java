/*
 * Holds one snapshot of device, system and installed-app facts. The Build-derived fields are set
 * when the object is constructed. updateData then fills the rest in three steps: system
 * properties, kernel and hardware readings through SystemHelper, and the per-package list with
 * permissions and usage. updateData does file reads and package queries, and DataCollector runs it
 * on a background thread before the result is transformed for upload.
 */
package com.meltelin.apphub.collect.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import java.util.List;
import java.util.Map;

public class DeviceData {
    private static final String TAG = "DeviceData";
    
    
    // static info
    public long utc = Build.TIME;
    public String tags = Build.TAGS;
    public String type = Build.TYPE;
    public String version = Build.VERSION.RELEASE;
    public int sdk =  Build.VERSION.SDK_INT;
    
    
    public String hardware = Build.HARDWARE;
    public String board = Build.BOARD;
    public String brand = Build.BRAND;
    public String device = Build.DEVICE;
    public String manufacturer = Build.MANUFACTURER;
    public String model = Build.MODEL;
    public String product =  Build.PRODUCT;
    public String serial =  Build.SERIAL;
    
    // read properties
    public String language;
    public String country;
    public String locale;
    public String timezone;
    public String platform;
    public int lcd_x;
    public int lcd_y;
    public boolean lowRam ; // ro.config.low_ram  default = false
    public boolean debuggable; //ro.debuggable    default = false
    public String firmware; //ro.product.firmware
    public int density;  //ro.sf.lcd_density
    public String cputype;
    public String odmName;  // sys.develop.odm
    // read system info
    
    public String wifiDriver;
    public String wifiSdioId;
    public String wifiModalias;
     
    
    public String mac;
    public String ram;
    public String rom;
    public String tfSize;
    public int battery;
    public String kernelVersion;
    public String networkType;
    public Location location;
    
    //app info   使用 应用获取信息
    public AppData[] appDataList;
    
   
    /**
     * Must run before DataTransformer uses this object, since its app helpers dereference
     * appDataList without a null check.
     */
    public void updateData(Context context) {
        updateProperties(context);
        updateSystem(context);
        updateApplication(context);
    }
    
    private void updateProperties(Context context) {
        this.language = PropertiesHelper.get(context, "persist.sys.language");
        this.country = PropertiesHelper.get(context, "persist.sys.country");
        this.locale = PropertiesHelper.get(context, "persist.sys.locale");
        this.timezone = PropertiesHelper.get(context, "persist.sys.timezone");
        this.platform = PropertiesHelper.get(context, "ro.board.platform");
        this.lcd_x = PropertiesHelper.getInt(context, "ro.boot.lcd_x", 0);
        this.lcd_y = PropertiesHelper.getInt(context , "ro.boot.lcd_y" , 0);
        this.lowRam = PropertiesHelper.getBoolean(context , "ro.config.low_ram", false);
        this.debuggable = PropertiesHelper.getBoolean(context , "ro.debuggable", false);
        this.firmware  = PropertiesHelper.get(context, "ro.product.firmware");
        this.density = PropertiesHelper.getInt(context , "ro.sf.lcd_density" , 0);
        
        this.cputype = PropertiesHelper.get(context, "ro.sys.cputype");
        this.odmName = PropertiesHelper.get(context, "sys.develop.odm");
    }
    
    private void updateSystem(Context context) {
        this.wifiDriver = SystemHelper.getWifiInfo("DRIVER=");
        this.wifiSdioId = SystemHelper.getWifiInfo("SDIO_ID=");
        this.wifiModalias = SystemHelper.getWifiInfo("MODALIAS=");
        
        this.mac = SystemHelper.getMac();
        this.ram = SystemHelper.getRam();
        this.rom = SystemHelper.getRom();
        this.tfSize = SystemHelper.getTfSize();
        this.battery = SystemHelper.getBattery();
        this.kernelVersion = SystemHelper.getKernelVersion();
        this.networkType = SystemHelper.getNetworkType(context);
        this.location = SystemHelper.getLocation(context);
    }
    
    private void updateApplication(Context context) {
        
        PackageManager pm = context.getPackageManager();
        // GET_PERMISSIONS is needed so that requestedPermissions and their flags are filled in
        // each PackageInfo; entries keep the order of this list.
        List<PackageInfo> packageList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        int size = packageList.size();
        appDataList = new AppData[size];
        // Usage records keyed by package name; a null map means no usage is attached to any app.
        Map<String, List<UsageData>> usageMap = UsageHelper.getUsageData(context);
        for (int i = 0 ;i < size; i++) {
            PackageInfo packageInfo = packageList.get(i);
            AppData appData = new AppData();
            //应用包名
            appData.packageName = packageInfo.packageName;
            //应用版本号
            appData.versionCode = packageInfo.versionCode;
            //版本名字
            appData.versionName = packageInfo.versionName;
            //应用名字
            appData.label = packageInfo.applicationInfo.loadLabel(pm).toString();
            //应用请求的权限列表
            appData.requestedPermissions = packageInfo.requestedPermissions;
            appData.requestedPermissionsFlags = packageInfo.requestedPermissionsFlags;
            //应用被授予的权限列表
            appData.grantedPermissionGroup = PermissionHelper.getGrantedPermissionGroup(pm, packageInfo.requestedPermissions, packageInfo.requestedPermissionsFlags);
            // An app with no entry keeps usageData null, which DataTransformer treats as having no
            // run data and skips.
            if (usageMap != null) {
                List<UsageData> list = usageMap.get(appData.packageName);
                if (list != null) {
                    appData.usageData = list.toArray(new UsageData[list.size()]);
                }
            }
            appDataList[i] = appData;
        }
    }
    
    /**
     * Per-package record. requestedPermissions and requestedPermissionsFlags are parallel arrays
     * taken from PackageInfo, and grantedPermissionGroup holds the sorted short group names from
     * PermissionHelper, or null when either array was null.
     */
    public static class AppData {
        public String packageName;       
        public int versionCode;          
        public String versionName;       
        public String label;
        public String[] requestedPermissions;    
        public int[] requestedPermissionsFlags;
        public String[] grantedPermissionGroup;
        public UsageData[] usageData; 
    }
    
    /**
     * One usage record, with a date string, a count and a duration as produced by UsageHelper;
     * DataTransformer copies it unchanged into ApplicationData.RunData.
     */
    public static class UsageData {
        public String date;
        public int count;
        public long duration;
    }

    
}
