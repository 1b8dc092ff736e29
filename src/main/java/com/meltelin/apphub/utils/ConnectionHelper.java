/*
 * Sends JSON HTTP requests off the main thread and hands the response body to an abstract
 * callback. The put, post and get methods each start a new ConnectionTask with positional strings:
 * appId, secret, URL, method and, for PUT and POST only, a body. The task adds auth headers,
 * writes any body and reads the reply only on status 200. It then calls callback on the UI thread
 * with that text or null, so subclasses only supply callback.
 */
package com.meltelin.apphub.utils;

import android.os.AsyncTask;
import android.util.Log;

import static com.meltelin.apphub.ApphubConfig.DEBUG;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class ConnectionHelper {
    private static final String TAG = "ConnectionHelper";

    public void put(String appId, String secret, String path, String jsonStr) {
        if (DEBUG) {
            Log.d(TAG, "PUT " + path + "\n" + jsonStr);
        }
        new ConnectionTask().execute(appId, secret, path, "PUT", jsonStr);
    }

    public void post(String appId, String secret, String path, String jsonStr) {
        if (DEBUG) {
            Log.d(TAG, "POST " + path + "\n" + jsonStr);
        }
        new ConnectionTask().execute(appId, secret, path, "POST", jsonStr);
    }

    public void get(String appId, String secret, String path) {
        if (DEBUG) {
            Log.d(TAG, "GET " + path);
        }
        // GET passes only four parameters, so the task's length check skips writing a body.
        new ConnectionTask().execute(appId, secret, path, "GET");
    }

    /**
     * Receives the response body, or null on a non-200 status or an IOException.
     */
    public abstract void callback(String result);

    private class ConnectionTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            BufferedReader br = null;
            String appId = params[0];
            String secret = params[1];
            try {
                URL url = new URL(params[2]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                // One timestamp feeds both the signature input (appId + timestamp + secret) and
                // the Auth-Timestamp header, so the two always agree.
                long timestamp = System.currentTimeMillis();
                conn.setRequestProperty("Auth-Signature", DigestUtil.getAuthSignature(appId + timestamp + secret));
                conn.setRequestProperty("Auth-AppId", appId);
                conn.setRequestProperty("Auth-Timestamp", String.valueOf(timestamp));
                conn.setRequestMethod(params[3]);
                // A fifth parameter means a body; setDoOutput must be called before
                // getOutputStream.
                if (params.length > 4) {
                    conn.setDoOutput(true);
                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    os.write(params[4].getBytes("UTF-8"));
                    os.flush();
                    os.close();
                }
                int statusCode = conn.getResponseCode();
                if (DEBUG) {
                    Log.d(TAG, "statusCode:" + statusCode);
                }
                // Any other status, such as 201 or 204, returns null just like a failed
                // connection.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line body comes back joined with no
                    // separators.
                    sb.append(line);
                }
                return sb.toString();

            } catch (IOException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                // Runs on every path, including the early null return, so the reader and
                // connection are released.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        if (DEBUG)
                            e.printStackTrace();
                    }
                }
                if (conn != null)
                    conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (DEBUG)
                Log.d(TAG, "result:" + result);
            callback(result);
        }
    }
}
