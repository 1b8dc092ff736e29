package com.meltelin.apphub.collect.device;

import android.content.Context;
import android.text.TextUtils;

import com.meltelin.apphub.ApphubConfig;

import java.lang.reflect.Method;

/**
 * Reads Android system properties. android.os.SystemProperties is hidden, so it is reached by
 * reflection; an unset or unreadable property gives the default.
 */
public class PropertiesHelper {

    public static String get(Context context, String key) {
        String value = (String) read("get", key, String.class, "");
        return TextUtils.isEmpty(value) ? null : value;
    }

    public static int getInt(Context context, String key, int def) {
        return (Integer) read("getInt", key, int.class, def);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return (Boolean) read("getBoolean", key, boolean.class, def);
    }

    private static Object read(String name, String key, Class<?> type, Object def) {
        try {
            Method method = Class.forName("android.os.SystemProperties")
                    .getMethod(name, String.class, type);
            return method.invoke(null, key, def);
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (ApphubConfig.DEBUG_COLLECT) {
                e.printStackTrace();
            }
            return def;
        }
    }
}
