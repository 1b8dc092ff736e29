package com.meltelin.apphub.collect.device;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage per app and local date, from the usage events since the last upload.
 */
public class UsageHelper {
    private static final String SHARED_PREFERENCES_NAME = "_apphub_usage";
    private static final String UPLOADED_UNTIL = "uploaded_until";

    /* end of the period that the last getUsageData reported */
    private static long sPeriodEnd;

    /**
     * Maps each package name to one UsageData per date (yyyy-MM-dd), in date order: count is how
     * often the app came to the foreground, duration the milliseconds it stayed there. Returns
     * null when usage stats can't be had.
     */
    public static Map<String, List<DeviceData.UsageData>> getUsageData(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return null;
        }
        long begin = prefs(context).getLong(UPLOADED_UNTIL, 0);
        long end = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(begin, end);
        if (events == null) {
            return null;
        }
        sPeriodEnd = end;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, List<DeviceData.UsageData>> usageMap = new HashMap<>();
        // Start of the foreground time of each app now in the foreground; its usage is the last
        // entry of its list.
        Map<String, Long> since = new HashMap<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.getNextEvent(event)) {
            String pkg = event.getPackageName();
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED && !since.containsKey(pkg)) {
                String date = sdf.format(new Date(event.getTimeStamp()));
                List<DeviceData.UsageData> list = usageMap.get(pkg);
                if (list == null) {
                    list = new ArrayList<>();
                    usageMap.put(pkg, list);
                }
                if (list.isEmpty() || !last(list).date.equals(date)) {
                    DeviceData.UsageData usage = new DeviceData.UsageData();
                    usage.date = date;
                    list.add(usage);
                }
                last(list).count++;
                since.put(pkg, event.getTimeStamp());
            } else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED && since.containsKey(pkg)) {
                last(usageMap.get(pkg)).duration += event.getTimeStamp() - since.remove(pkg);
            }
        }
        // Apps still in the foreground count until the end of the period.
        for (String pkg : since.keySet()) {
            last(usageMap.get(pkg)).duration += end - since.get(pkg);
        }
        return usageMap;
    }

    /**
     * The period that getUsageData last reported is uploaded: the next one starts after it.
     */
    public static void uploadedUsageData(Context context) {
        prefs(context).edit().putLong(UPLOADED_UNTIL, sPeriodEnd).apply();
    }

    private static DeviceData.UsageData last(List<DeviceData.UsageData> list) {
        return list.get(list.size() - 1);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
