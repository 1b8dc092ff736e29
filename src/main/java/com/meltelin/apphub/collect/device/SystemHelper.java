/*
 * Reads hardware and system values for DeviceData from kernel files, storage statistics and the
 * connectivity service. Most readers go through readlineFile, which returns the first line of a
 * file or null, and then parse or format that line. Failures are swallowed, and stack traces are
 * printed only when ApphubConfig.DEBUG_COLLECT is set. Sizes are rendered as short strings by
 * formatFileSize. The connectivity helpers also register and unregister a receiver for
 * network-change broadcasts.
 */
package com.meltelin.apphub.collect.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.meltelin.apphub.ApphubConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class SystemHelper {
    
    private static final String TAG = "SystemHelper";
    
    /**
     * Scans the Wi-Fi device uevent file for lines containing name and returns the text after the
     * first name.length() characters, so it assumes the key starts the line; DRIVER= on the line
     * DRIVER=bcmdhd gives bcmdhd. When several lines match, the last one wins. Null means no line
     * matched or the file could not be read.
     */
    public static String getWifiInfo(String name) {
        /*
                /sys/class/net/wlan0/phy80211/device/uevent
         */
        String result = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/net/wlan0/phy80211/device/uevent")));
            String line;
            while ((line = br.readLine() ) != null) {        //DRIVER=bcmdhd
                if (line.contains(name)) {                                // SDIO_ID=0296:4360
                    result = line.substring(name.length());     //MODALIAS=sdio:c00v04DBd4360
                }
            }
            br.close();
            
        } catch (IOException e) {
            if (ApphubConfig.DEBUG_COLLECT) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    public static String getMac() {
        return readlineFile("/sys/class/net/wlan0/address");
    }
    
    public static String getRam() {
        //read /proc/meminfo
        String memoryLine = readlineFile("/proc/meminfo");
        
        // Only the first line of meminfo is read, so the total must be on it. Everything from
        // MemTotal: onward is stripped to digits, so "MemTotal: 2048000 kB" becomes 2048000.
        String subMemoryLine = memoryLine.substring(memoryLine.indexOf("MemTotal:"));
        
        String size = subMemoryLine.replaceAll("\\D+", "");  //去掉非数字
        
        long memSize = 0;
        try {
            // The value is in kilobytes, and multiplying by 1024 gives bytes: 2048000 becomes
            // 2097152000, which is formatted as 2G. A number too large for int falls back to 0,
            // which is shown as 0M.
            memSize = Integer.parseInt(size) * 1024L;  //以字节为单位
        } catch (NumberFormatException e) {
            if (ApphubConfig.DEBUG_COLLECT) {
                e.printStackTrace();
            }
        }
        return formatFileSize(memSize);
    }
    
    public static String getRom() {
        File path = Environment.getDataDirectory();     //获得根磁盘  数据目录
        StatFs stat = new StatFs(path.getPath());   
        long blockSize = stat.getBlockSizeLong();       //获得Block的大小
        long totalBlocks = stat.getBlockCountLong();    //获得Block的总数
        // This is the total capacity of the data partition in bytes, not its free space.
        long totalSize = totalBlocks * blockSize;          //获得数据目录的容量
        
        return formatFileSize(totalSize);
    }
    
    public static String getTfSize() {
        return "0";
    }
    
    /**
     * Picks the largest unit the size reaches and shows at most one decimal, so 1536 gives 1.5K
     * and 500 gives 500B; zero or a negative size gives 0M.
     */
    private static String formatFileSize(long fileSize) {
        DecimalFormat df = new DecimalFormat("#0.#");
        String fileSizeString = "";
        if (fileSize <= 0) {
            fileSizeString = "0M";
        } else if (fileSize < 1024) {
            fileSizeString = df.format(fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "K";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "G";
        }
        return fileSizeString;
    }
    
    
    public static int getBattery() {
        
        // Parsed as a plain int; a missing file or non-numeric text leaves 0.
        String batteryString = readlineFile("/sys/class/power_supply/battery/energy_full_design");
        int battery = 0;
        try {
            battery = Integer.parseInt(batteryString);
        } catch (NumberFormatException e) {
            if (ApphubConfig.DEBUG_COLLECT) {
                e.printStackTrace();
            }
        }
        return battery;
    }
    
    public static String getKernelVersion() {
        return formatKernelVersion(readlineFile("/proc/version"));
    }
    
    private static String formatKernelVersion(String kernelVersion) {
        if (kernelVersion != null) {
            // Takes the third space-separated token, so "Linux version 4.9.113 (...)" gives
            // 4.9.113. Fewer tokens or an unreadable file give null.
            String[] tokens = kernelVersion.split(" ");
            if (tokens.length > 2) {
                return  tokens[2];
            }
        }
        return null;
    }
    
    
    /**
     * Returns only the first line, or null when the file cannot be opened or is empty.
     */
    private static String readlineFile(String path) {
        String line = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            line = br.readLine();
            br.close();
        } catch (IOException e) {
            if (ApphubConfig.DEBUG_COLLECT) {
                e.printStackTrace();
            }
        }
        return line;
    }
    
    public static Location getLocation(Context context) {
        
       return null;
            
    }
    
    
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network that reports itself available.
        if (networkInfo != null && networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }
    
    public static void registerConnectivityReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // Listens for connectivity-change broadcasts; the receiver must later be passed to
        // unRegisterConnectivityReceiver with the same context.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }
    
    public static void unRegisterConnectivityReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
    
    public static String getNetworkType(Context context) {
        
        String type = "unkown";
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            
            try {
                // getNetworkTypeName is looked up by reflection and invoked with a null receiver,
                // as a static method, to turn the numeric type from NetworkInfo into a name.
                Method getNetworkTypeNameMethod = ConnectivityManager.class.getDeclaredMethod("getNetworkTypeName",int.class);
                return (String)getNetworkTypeNameMethod.invoke(null,networkInfo.getType());
            } catch (IllegalAccessException e) {
                if (ApphubConfig.DEBUG_COLLECT) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                if (ApphubConfig.DEBUG_COLLECT) {
                    e.printStackTrace();
                }
            } catch (InvocationTargetException e) {
                if (ApphubConfig.DEBUG_COLLECT) {
                    e.printStackTrace();
                }
            }
            
        }
        
        // Reached when there is no available network or the reflective lookup or call throws one
        // of the caught exceptions.
        return type;
    }

}
