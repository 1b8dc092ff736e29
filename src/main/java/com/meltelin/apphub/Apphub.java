/*
 * Wraps a provisioning part and a collection part behind one entry point that is built from a
 * Context. The constructor builds both parts and then reads an app id and secret from the manifest
 * metadata and hands them to both. The other public methods forward to one part or the other. A
 * later call to setAppId or setAppSecret overwrites the values read from the manifest in both
 * parts.
 */
package com.meltelin.apphub;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.meltelin.apphub.collect.CollectionMain;
import com.meltelin.apphub.provision.ProvisionMain;

public class Apphub {
    private static final String TAG = "Apphub";

    private Context mContext;
    private ProvisionMain mProvisionMain;
    private CollectionMain mCollectionMain;

    public Apphub(Context context) {
        mContext = context;
        mProvisionMain = new ProvisionMain(context);
        mCollectionMain = new CollectionMain(context);
        // This must run after both parts exist, because setAppId and setAppSecret write into them
        // and would hit null fields if called earlier.
        getMetaData(context);
    }
    public void init(String odm, String brand, String chip, String deviceModel, String srcName, String srcVer, String authKey) {
        mProvisionMain.init(odm, brand, chip, deviceModel, srcName, srcVer, authKey);
    }

    /**
     * These are static flags, so this switches logging on or off for every instance in the
     * process, not just this one.
     */
    public void setDebug(boolean debug) {
        ApphubConfig.DEBUG = debug;
        ApphubConfig.DEBUG_PROVISION = debug;
        ApphubConfig.DEBUG_COLLECT = debug;
    }

    private void getMetaData(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String meta = appInfo.metaData == null ? null : appInfo.metaData.getString( "AW_APPID_APPSECRET");
            // The value must hold at least one underscore; "abc_xyz" gives id "abc" and secret
            // "xyz". "a_b_c" gives "a" and "b", and the rest is dropped.
            if (meta != null && meta.contains("_")) {
                String[] metas = meta.split("_");
                setAppId(metas[0]);
                setAppSecret(metas[1]);
            } else {
                Log.i(TAG, "Can not read APPID, APPSECRET");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Can not read APPID, APPSECRET", e);
        }
    }

    public void setAppId(String appId) {
        mProvisionMain.setAppId(appId);
        mCollectionMain.setAppId(appId);
    }

    public void setAppSecret(String appSecret) {
        mProvisionMain.setAppSecret(appSecret);
        mCollectionMain.setAppSecret(appSecret);
    }

    public void provision(Callback callback) {
        mProvisionMain.provision(callback);
    }

    public void collect() {
        // Passing true marks this as a first-time run, which later sends uploadType 0 to the
        // server.
        mCollectionMain.collect(true);
    }

    public void checkForUpgrade(Callback callback) {
        mCollectionMain.checkForUpgrade(callback);
    }
}
