package com.meltelin.apphub.collect.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.meltelin.apphub.collect.SaturnData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The rules that a collection's payload rests on. */
@RunWith(RobolectricTestRunner.class)
public class CollectRulesTest {

    private static DeviceData.AppData app(String pkg, String date, int count, long duration) {
        DeviceData.AppData app = new DeviceData.AppData();
        app.packageName = pkg;
        if (date != null) {
            DeviceData.UsageData usage = new DeviceData.UsageData();
            usage.date = date;
            usage.count = count;
            usage.duration = duration;
            app.usageData = new DeviceData.UsageData[] {usage};
        }
        return app;
    }

    @Test
    public void appListGoesOnAFirstUploadOnlyAndRunDataOnlyForAppsWithUsage() throws Exception {
        DeviceData data = new DeviceData();
        data.lcd_x = 1920;
        data.lcd_y = 1080;
        DeviceData.AppData unused = app("com.b", null, 0, 0);
        unused.grantedPermissionGroup = new String[] {"CAMERA", "LOCATION"};
        data.appDataList = new DeviceData.AppData[] {app("com.a", "2025-06-01", 3, 5000), unused};

        JSONObject register = new JSONObject(DataTransformer.getRegisterData(data).toString());
        assertEquals("1920*1080", register.getJSONObject("hardwareParams").getString("resolution"));
        assertFalse(register.has("appList") || register.has("appRunData") || register.has("locInfo"));

        SaturnData.firstTime = true;
        JSONObject first = new JSONObject(DataTransformer.getUploadData(data).toString());
        JSONArray appList = first.getJSONArray("appList");
        assertEquals(2, appList.length());
        assertEquals("", appList.getJSONObject(0).getString("perm"));
        assertEquals("CAMERA|LOCATION", appList.getJSONObject(1).getString("perm"));
        JSONArray runData = first.getJSONArray("appRunData");
        assertEquals(1, runData.length());
        JSONObject run = runData.getJSONObject(0).getJSONArray("runData").getJSONObject(0);
        assertEquals("com.a", runData.getJSONObject(0).getString("pkg"));
        assertEquals("2025-06-01", run.getString("date"));
        assertEquals(3, run.getInt("count"));
        assertEquals(5000, run.getLong("duration"));

        SaturnData.firstTime = false;
        JSONObject later = new JSONObject(DataTransformer.getUploadData(data).toString());
        SaturnData.firstTime = true;
        assertFalse(later.has("appList"));
        assertEquals(1, later.getJSONArray("appRunData").length());
    }

    private static PermissionInfo permission(String name, String group) {
        PermissionInfo info = new PermissionInfo();
        info.name = name;
        info.group = group;
        return info;
    }

    @Test
    public void grantedPermissionGroupsAreTheSortedKnownGroupsOfGrantedPermissions() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addPermissionInfo(permission("p.cam1", "android.permission-group.CAMERA"));
        shadowOf(pm).addPermissionInfo(permission("p.cam2", "android.permission-group.CAMERA"));
        shadowOf(pm).addPermissionInfo(permission("p.loc", "android.permission-group.LOCATION"));
        shadowOf(pm).addPermissionInfo(permission("p.sms", "android.permission-group.SMS"));
        shadowOf(pm).addPermissionInfo(permission("p.other", "com.example.group"));
        shadowOf(pm).addPermissionInfo(permission("p.none", null));
        int granted = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        String[] requested = {"p.loc", "p.cam1", "p.unknown", "p.cam2", "p.other", "p.none", "p.sms"};
        int[] flags = {granted, granted, granted, granted, granted, granted, 0};

        assertArrayEquals(new String[] {"CAMERA", "LOCATION"},
                PermissionHelper.getGrantedPermissionGroup(pm, requested, flags));
        assertNull(PermissionHelper.getGrantedPermissionGroup(pm, requested, null));
    }

    private static long at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2025, Calendar.JUNE, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    @Test
    public void usageIsCountedPerPackageAndDateSinceTheLastUpload() {
        Application context = RuntimeEnvironment.getApplication();
        ShadowUsageStatsManager usage = shadowOf(context.getSystemService(UsageStatsManager.class));
        int resumed = UsageEvents.Event.ACTIVITY_RESUMED;
        int paused = UsageEvents.Event.ACTIVITY_PAUSED;
        usage.addEvent("com.a", at(1, 10, 0), resumed);
        usage.addEvent("com.b", at(1, 10, 1), resumed);
        usage.addEvent("com.a", at(1, 10, 5), paused);
        usage.addEvent("com.b", at(1, 10, 3), paused);
        usage.addEvent("com.a", at(1, 11, 0), resumed);
        usage.addEvent("com.a", at(1, 11, 1), paused);
        usage.addEvent("com.a", at(2, 9, 0), resumed);
        usage.addEvent("com.a", at(2, 9, 10), paused);

        Map<String, List<DeviceData.UsageData>> map = UsageHelper.getUsageData(context);
        List<DeviceData.UsageData> a = map.get("com.a");
        assertEquals(2, a.size());
        assertEquals("2025-06-01", a.get(0).date);
        assertEquals(2, a.get(0).count);
        assertEquals(6 * 60000, a.get(0).duration);
        assertEquals("2025-06-02", a.get(1).date);
        assertEquals(1, a.get(1).count);
        assertEquals(10 * 60000, a.get(1).duration);
        assertEquals(2 * 60000, map.get("com.b").get(0).duration);

        UsageHelper.uploadedUsageData(context);
        assertTrue(UsageHelper.getUsageData(context).isEmpty());
    }
}
