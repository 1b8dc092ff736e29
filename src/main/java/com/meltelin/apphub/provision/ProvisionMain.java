/*
 * Authorizes the device one request at a time. It first checks a cached digest in
 * SharedPreferences and only on a mismatch posts the device data to the provisioning server and
 * checks the returned licenseKey. init must run before provision, because provision reads mLogData
 * and mAuthData. Every outcome passes through doResult, which logs the attempt, hands the callback
 * a digest of the outcome plus authKey, and clears the pending callback.
 */
package com.meltelin.apphub.provision;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.meltelin.apphub.ApphubConfig;
import com.meltelin.apphub.Callback;
import com.meltelin.apphub.utils.ConnectionHelper;
import com.meltelin.apphub.utils.DigestUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionMain {
    private static final String TAG = "ProvisionMain";
    private static final String SHARED_PREFERENCES_NAME = "_apphub_shared_perferences";
    private static final String SHARED_PREFERENCES_AUTHENTICATION_KEY = "_apphub_authentication_key";
    private static final String AUTH_SUCCESS = "auth-success";
    private static final String AUTH_FAIL = "auth-fail";
    private static final String AUTH_SYSERROR = "auth-syserror";

    private String mAuthKey;
    private String mAppId;
    private String mAppSecret;
    private Context mContext;
    private AuthData mAuthData;
    private LogData mLogData;
    /**
     * Non-null while a provision call waits for its result. It also serves as the guard against
     * overlapping calls.
     */
    private Callback mAuthCallback;

    public ProvisionMain(Context context) {
        mContext = context;
    }

    public void init(String odm, String brand, String chip, String deviceModel,
                     String srcName, String srcVer, String authKey) {
        mAuthData = new AuthData(Build.SERIAL, odm, brand, chip, deviceModel, srcName, srcVer, authKey, null, mAppSecret);
        mAuthKey = authKey;

        mLogData = new LogData(Build.SERIAL, odm, brand, chip, deviceModel, srcName, srcVer, authKey, null);
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    /**
     * Works before or after init. Before init, init passes the stored secret into AuthData; after
     * init, it is forwarded to the existing AuthData.
     */
    public void setAppSecret(String mAppSecret) {
        this.mAppSecret = mAppSecret;
        if (mAuthData != null) {
            mAuthData.setAppSecret(mAppSecret);
        }
    }

    public void provision(Callback callback) {
        // A second call made while one is pending is dropped, and its callback is never invoked.
        if (mAuthCallback != null) {
            if (ApphubConfig.DEBUG_PROVISION) {
                Log.e(TAG, "Apphub provision has been called and waiting for result!");
            }
            return;
        }

        mLogData.begin();
        mAuthCallback = callback;

        if (localAuthentication()) {
            doResult(AUTH_SUCCESS);
        } else {
            remoteAuthentication();
        }
    }

    private boolean localAuthentication() {
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String localAuthentication = sp.getString(SHARED_PREFERENCES_AUTHENTICATION_KEY, null);

        String sha256License = mAuthData.getSha256License();

        // Matches only when the stored value equals the digest for the current device fields and
        // secret, so changing any of them forces a remote check.
        return TextUtils.equals(localAuthentication, sha256License);
    }

    private void saveLocalAuthentication(String auth) {
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SHARED_PREFERENCES_AUTHENTICATION_KEY, auth);
        editor.apply();
    }

    private void remoteAuthentication() {
        ConnectionHelper ch = new ConnectionHelper() {
            @Override
            public void callback(String result) {
                onRemoteResult(result);
            }
        };
        ch.post(mAppId, mAppSecret, "http://provision.example/devinfo/v1/provision", mAuthData.getPostData());

    }

    private void onRemoteResult(String result) {
        // A null or empty response clears the cache and counts as a system error, not a failure.
        if (TextUtils.isEmpty(result)) {
            if (ApphubConfig.DEBUG_PROVISION) {
                Log.e(TAG, "No result!");
            }
            saveLocalAuthentication(null);
            doResult(AUTH_SYSERROR);
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            ResultData resultData = new ResultData(json);
            if (resultData.success()) {
                // A success status alone is not enough: the returned licenseKey must also equal
                // the locally computed license.
                String licenseKey = resultData.data.get("licenseKey");
                String localLicense = mAuthData.getLicense();
                if (TextUtils.equals(licenseKey, localLicense)) {
                    // Only this path stores a digest, which lets the next provision pass
                    // localAuthentication without a network call.
                    saveLocalAuthentication(mAuthData.getSha256License());
                    doResult(AUTH_SUCCESS);
                } else {
                    if (ApphubConfig.DEBUG_PROVISION) {
                        Log.e(TAG, "LicenseKey auth failed!");
                    }
                    saveLocalAuthentication(null);
                    doResult(AUTH_FAIL);
                }
            } else {
                if (ApphubConfig.DEBUG_PROVISION) {
                    Log.e(TAG, "auth failed:" + resultData.message);
                }
                saveLocalAuthentication(null);
                doResult(AUTH_FAIL);
            }
        } catch (JSONException e) {
            if (ApphubConfig.DEBUG_PROVISION) {
                Log.e(TAG, "auth error!", e);
            }
            saveLocalAuthentication(null);
            doResult(AUTH_SYSERROR);
        }
    }

    private void doResult(String result) {
        // For example, on success the callback receives the digest of auth-success followed by
        // authKey, so a caller that holds authKey can recompute the three outcomes and compare.
        String resultSha256 = DigestUtil.getShaDigest(result + mAuthKey);
        mLogData.end(result, resultSha256);
        postLog();
        // The callback is cleared only after onResult returns, so a provision call made from
        // inside onResult is rejected by the pending guard.
        mAuthCallback.onResult(resultSha256);
        mAuthCallback = null;
    }

    /**
     * The server's reply to the log post is ignored.
     */
    private void postLog() {
        ConnectionHelper ch = new ConnectionHelper() {
            @Override
            public void callback(String result) {

            }
        };
        ch.post(mAppId, mAppSecret, "http://provision.example/devinfo/v1/provision/reqlog", mLogData.getLogData());

    }
}
