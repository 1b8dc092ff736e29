/*
 * Registers the device with a collection server and uploads device data when the server asks for
 * it. collect starts the flow at once if the network is up, or else waits for connectivity.
 * register reuses a device id held in memory or in Settings.Global. If there is none, it collects
 * device data, posts a registration and stores the returned id. getParams then fetches server
 * parameters into the static SaturnData. When the "amount" parameter is "1", uploadData PUTs the
 * device data. It reuses the data cached during registration, or collects it again if there is
 * none. checkForUpgrade is a separate GET whose raw reply goes to the caller.
 */
package com.meltelin.apphub.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.meltelin.apphub.ApphubConfig;
import com.meltelin.apphub.BuildConfig;
import com.meltelin.apphub.Callback;
import com.meltelin.apphub.collect.device.DataCollector;
import com.meltelin.apphub.collect.device.DataTransformer;
import com.meltelin.apphub.collect.device.DeviceData;
import com.meltelin.apphub.collect.device.SystemHelper;
import com.meltelin.apphub.collect.device.UsageHelper;
import com.meltelin.apphub.collect.network.PostData;
import com.meltelin.apphub.provision.ResultData;
import com.meltelin.apphub.utils.ConnectionHelper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionMain {
    private static final String TAG = "CollectionMain";
    private Context mContext;
    private String mAppId;
    private String mAppSecret;
    private DeviceData mDeviceData;
    /**
     * These are read once in the constructor. If the package lookup fails, versionCode stays 0 and
     * versionName stays null, and those values are then sent with every request.
     */
    private String packageName;
    private int versionCode;
    private String versionName;

    /**
     * Settings.Global key that keeps the server-assigned device id across process restarts.
     */
    private static final String SATURN_DEVICE_ID = "saturn_device_id";

    public CollectionMain(Context context) {
        mContext = context;
        packageName = mContext.getPackageName();
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pkgInfo.versionCode;
            versionName = pkgInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Can not read package info", e);
        }
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setAppSecret(String appSecret) {
        mAppSecret = appSecret;
    }
    /**
     * first becomes uploadType 0 when true and 1 when false, read through SaturnData.firstTime by
     * every later request. Clearing mDeviceData stops getParams from uploading data left over from
     * an earlier run.
     */
    public void collect(boolean first) {
        if (ApphubConfig.DEBUG_COLLECT) {
            Log.i(TAG, "versionCode: " + versionCode
                    + ", versionName: " + versionName);
        }
        mDeviceData = null;
        SaturnData.firstTime = first;
        if (SystemHelper.isNetworkAvailable(mContext)) {
            register();
        } else {
            SystemHelper.registerConnectivityReceiver(mContext, mConnectivityReceiver);
        }
    }
    /**
     * Fires only for a connectivity change that brings a usable network. It unregisters itself
     * before calling register, so each deferred collect leads to one registration.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (SystemHelper.isNetworkAvailable(context)) {
                    SystemHelper.unRegisterConnectivityReceiver(context, mConnectivityReceiver);
                    register();
                }
            }
        }
    };

    private void register() {
        if (ApphubConfig.DEBUG_COLLECT) {
            Log.i(TAG, "register");
        }
        // The id in memory wins. Settings is read only while it is null, and once found the id
        // stays cached for the life of the process.
        if (SaturnData.deviceId == null) {
            SaturnData.deviceId = Settings.Global.getString(mContext.getContentResolver(),
                    SATURN_DEVICE_ID);

        }
        // With a known id, registration is skipped and the flow goes straight to fetching
        // parameters.
        if (SaturnData.deviceId != null) {
            getParams();
        } else {
            DataCollector dc = new DataCollector() {
                @Override
                public void callback(DeviceData deviceData) {
                    // The collected data is kept so that getParams can upload it without
                    // collecting it a second time.
                    mDeviceData = deviceData;
                    PostData postData = DataTransformer.getRegisterData(deviceData);
                    register(postData);
                }
            };
            dc.collect(mContext);
        }
    }

    /**
     * POSTs the registration. On success it saves the returned deviceId in memory and in
     * Settings.Global, then calls getParams. A null response, a server failure or malformed JSON
     * ends the flow with only a debug log.
     */
    private void register(PostData postData) {
        ConnectionHelper ch = new ConnectionHelper() {
            @Override
            public void callback(String result) {
                if (result == null) {
                    if (ApphubConfig.DEBUG_COLLECT) {
                        Log.i(TAG, "register result null.");
                    }
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        ResultData resultData = new ResultData(json);
                        if (resultData.success()) {
                            SaturnData.deviceId = resultData.data.get("deviceId");
                            Settings.Global.putString(mContext.getContentResolver(),
                                    SATURN_DEVICE_ID, SaturnData.deviceId);
                            getParams();
                        } else {
                            if (ApphubConfig.DEBUG_COLLECT) {
                                Log.e(TAG, "register error " + resultData.message);
                            }
                        }
                    } catch (JSONException e) {
                        if (ApphubConfig.DEBUG_COLLECT) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // uploadData stamps the same four app fields, so registration and upload report the same
        // app version and run type.
        postData.appName = packageName;
        postData.versionCode = versionCode;
        postData.appVersion = versionName;
        postData.uploadType = SaturnData.firstTime ? 0 : 1;
        ch.post(mAppId, mAppSecret, BuildConfig.SERVER_URL + BuildConfig.REGISTER_URL,
                postData.toString());

    }

    /**
     * Nothing happens without a device id. For example, id "D1", versionCode 5, versionName "1.2",
     * a first run and package "p" give
     * ".../params?deviceId=D1&versionCode=5&appVersion=1.2&uploadType=0&name=p".
     */
    private void getParams() {
        if (SaturnData.deviceId == null) {
            return;
        }
        if (ApphubConfig.DEBUG_COLLECT) {
            Log.i(TAG, "getParams:" + SaturnData.deviceId);
        }
        int uploadType = SaturnData.firstTime ? 0 : 1;
        String url = String.format(Locale.getDefault(),
                BuildConfig.SERVER_URL + BuildConfig.PARAMS_URL,
                SaturnData.deviceId, versionCode, versionName, uploadType, packageName);
        ConnectionHelper ch = new ConnectionHelper() {
            @Override
            public void callback(String result) {
                if (result == null) {
                    if (ApphubConfig.DEBUG_COLLECT) {
                        Log.i(TAG, "getParams result null.");
                    }
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        ResultData resultData = new ResultData(json);
                        if (resultData.success()) {
                            // Only the exact string "1" counts as true; any other value, or no
                            // value, gives false. serverUrl, isUpgrade, timeInterval and unit are
                            // stored for other readers, and this class never reads them again.
                            SaturnData.serverUrl = resultData.data.get("serverUrl");
                            SaturnData.isUpgrade = "1".equals(resultData.data.get("isUpgrade"));
                            SaturnData.amount = "1".equals(resultData.data.get("amount"));
                            // These are reset first so that a missing or non-numeric value leaves
                            // 0 instead of the previous fetch's value. If timeInterval parses but
                            // unit does not, timeInterval keeps its parsed value and unit stays 0.
                            SaturnData.timeInterval = 0;
                            SaturnData.unit = 0;
                            try {
                                SaturnData.timeInterval = Integer.parseInt(
                                        resultData.data.get("timeInterval"));
                                SaturnData.unit = Integer.parseInt(resultData.data.get("unit"));
                            } catch (NumberFormatException e) {
                                if (ApphubConfig.DEBUG_COLLECT) {
                                    e.printStackTrace();
                                }
                            }
                            if (SaturnData.amount) {
                                // mDeviceData is set only when this run registered the device.
                                // When the id came from memory or Settings, the data is collected
                                // fresh here.
                                if (mDeviceData != null) {
                                    PostData postData = DataTransformer.getUploadData(mDeviceData);
                                    uploadData(postData);
                                } else {
                                    DataCollector dc = new DataCollector(){
                                        @Override
                                        public void callback(final DeviceData deviceData) {
                                            PostData postData = DataTransformer.getUploadData(deviceData);
                                            uploadData(postData);
                                        }
                                    };
                                    dc.collect(mContext);
                                }
                            }
                        } else {
                            if (ApphubConfig.DEBUG_COLLECT) {
                                Log.e(TAG, "getParams error " + resultData.message);
                            }
                        }
                    } catch (JSONException e) {
                        if (ApphubConfig.DEBUG_COLLECT) {
                            e.printStackTrace();
                        }
                    }
                }
            }
          };
          ch.get(mAppId, mAppSecret, url);
    }

    /**
     * PUTs the data to the collection URL with the device id in the path; id "D1" gives SERVER_URL
     * + "/devinfo/v1/device/D1". It returns early if the id is null, even after the caller has
     * built postData. Only a successful reply leads to UsageHelper.uploadedUsageData being called.
     */
    private void uploadData(PostData postData) {
        if (ApphubConfig.DEBUG_COLLECT) {
            Log.i(TAG, "uploadData");
        }
        if (SaturnData.deviceId == null) {
            return;
        }
        String url = String.format(BuildConfig.SERVER_URL + BuildConfig.COLLECTION_URL,
                SaturnData.deviceId);
        ConnectionHelper ch = new ConnectionHelper() {
            @Override
            public void callback(String result) {
                if (result == null) {
                    if (ApphubConfig.DEBUG_COLLECT) {
                        Log.i(TAG, "uploadData result null.");
                    }
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        ResultData resultData = new ResultData(json);
                        if (resultData.success()) {
                            if (ApphubConfig.DEBUG_COLLECT) {
                                Log.d(TAG, "upload success: " + resultData.message);
                            }
                            UsageHelper.uploadedUsageData(mContext);
                        } else {
                            if (ApphubConfig.DEBUG_COLLECT) {
                                Log.e(TAG, "upload error: " + resultData.message);
                            }
                        }
                    } catch (JSONException e) {
                        if (ApphubConfig.DEBUG_COLLECT) {
                            e.printStackTrace();
                        }
                    }
                }
            }
          };
        postData.appName = packageName;
        postData.versionCode = versionCode;
        postData.appVersion = versionName;
        postData.uploadType = SaturnData.firstTime ? 0 : 1;
        ch.put(mAppId, mAppSecret, url, postData.toString());
    }

    /**
     * Identifies the device by Build.SERIAL, not by the registered device id, so it works before
     * registration. packageName fills both the name and pkg parameters, and language is the
     * default locale, such as "en_US". The reply, null included, goes to the callback without
     * being parsed.
     */
    public void checkForUpgrade(Callback callback) {
        if (ApphubConfig.DEBUG_COLLECT) {
            Log.i(TAG, "checkForUpgrade");
        }
        String language = Locale.getDefault().toString();
        String url = String.format(Locale.getDefault(),
                BuildConfig.SERVER_URL + BuildConfig.UPGRADE_URL,
                Build.SERIAL, versionCode, versionName, packageName, language, packageName);
        ConnectionHelper ch = new ConnectionHelper() {
            @Override
            public void callback(String result) {
                callback.onResult(result);
            }
        };
        ch.get(mAppId, mAppSecret, url);
    }
}
