/*
 * Reduces an app's granted permissions to a sorted list of short permission-group names. A fixed
 * table maps nine platform permission groups to short labels. getGrantedPermissionGroup looks up
 * the group of each granted permission and keeps only groups found in that table.
 */
package com.meltelin.apphub.collect.device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionHelper {
    
    /**
     * Filled once in the static block; groups not listed here are dropped from results.
     */
    private static Map<String, String> perMap = new HashMap<>();
    
    static {
        
        perMap.put("android.permission-group.CONTACTS", "CONTACTS");
        perMap.put("android.permission-group.CALENDAR", "CALENDAR");
        perMap.put("android.permission-group.SMS", "SMS");
        perMap.put("android.permission-group.STORAGE", "STORAGE");
        perMap.put("android.permission-group.LOCATION", "LOCATION");
        perMap.put("android.permission-group.PHONE", "PHONE");
        perMap.put("android.permission-group.MICROPHONE", "MICROPHONE");
        perMap.put("android.permission-group.CAMERA", "CAMERA");
        perMap.put("android.permission-group.SENSORS", "SENSORS");
        
    }

    /**
     * Null arrays give null rather than an empty array. The flags array is indexed in step with
     * the permissions, so it must be at least as long.
     */
    public static String[] getGrantedPermissionGroup(PackageManager pm,String[] requestedPermissions,int[] requestedPermissionsFlags) {
        if (requestedPermissions == null || requestedPermissionsFlags == null) {
            return null;
        }
        
        int permissionCount = requestedPermissions.length;
        List<String> perList = new ArrayList<>();
        for (int i = 0; i < permissionCount; i++) {
            String requestedPerm = requestedPermissions[i];
            int requestFlag = requestedPermissionsFlags[i];
            boolean granted = (requestFlag & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            if (granted) {
                PermissionInfo permissionInfo ;
                try {
                     permissionInfo = pm.getPermissionInfo(requestedPerm, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // Permissions that the package manager does not know are skipped.
                    continue;
                }
                if (permissionInfo.group == null) {
                    // 这里 有些 权限不属于 权限组
                    continue;
                }
                String p = perMap.get(permissionInfo.group);
                if (p != null && !perList.contains(p)) {
                    perList.add(p);
                }
            }
        }
        // Results are deduplicated and then sorted, so groups CAMERA, LOCATION, CAMERA give
        // ["CAMERA", "LOCATION"].
        Collections.sort(perList);
        return perList.toArray(new String[perList.size()]);
    }

}
