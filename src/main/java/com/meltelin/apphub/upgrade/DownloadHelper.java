/*
 * Downloads a URL to a local file on an AsyncTask, marks the file executable, and passes the
 * result to the subclass's callback. doInBackground streams the body to disk and returns the File,
 * or null on a non-200 status or any I/O error. onPostExecute then applies chmod only to a
 * non-null file and always calls callback, so subclasses must handle null.
 */
package com.meltelin.apphub.upgrade;

import android.os.AsyncTask;
import android.util.Log;

import com.meltelin.apphub.ApphubConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DownloadHelper {
    private static final String TAG = "DownloadHelper";

    /**
     * The arguments are passed by position: DownloadTask reads params[0] as the URL and params[1]
     * as the target path.
     */
    public void downloadFile(String link, String fileName) {
        if (ApphubConfig.DEBUG_COLLECT) {
            Log.d(TAG, "downloadFile " + link + "\n" + fileName);
        }

        new DownloadTask().execute(link, fileName);
    }

    public abstract void callback(File file);

    private class DownloadTask extends AsyncTask<String, Integer, File> {

        @Override
        protected File doInBackground(String... params) {
            HttpURLConnection conn = null;
            File file = new File(params[1]);
            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                int statusCode = conn.getResponseCode();
                if (ApphubConfig.DEBUG_COLLECT) {
                    Log.d(TAG, "statusCode:" + statusCode);
                }
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    int len = -1;
                    byte[] buf = new byte[256];
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = conn.getInputStream();
                        fos = new FileOutputStream(file);

                        // Copies in 256-byte chunks until read returns -1 at end of stream. A
                        // zero-length read would also end the loop.
                        while ((len = is.read(buf)) > 0) {
                            fos.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        if (ApphubConfig.DEBUG_COLLECT) e.printStackTrace();
                        // After an error partway through the stream, the partly written file stays
                        // on disk, but the caller receives null.
                        file = null;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ex) {
                                if (ApphubConfig.DEBUG_COLLECT) ex.printStackTrace();
                            }
                        }

                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ex) {
                                if (ApphubConfig.DEBUG_COLLECT) ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    file = null;
                }
            } catch (IOException e) {
                if (ApphubConfig.DEBUG_COLLECT) e.printStackTrace();
                file = null;
            } finally {
                if (conn != null) {
                    // Runs on every path, after the inner streams have been closed.
                    conn.disconnect();
                }
            }

            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (ApphubConfig.DEBUG_COLLECT) {
                Log.d(TAG, "DownloadTask file: " + file);
            }
            try {
                if (file != null) {
                    // The array form of exec keeps a path containing spaces as a single argument.
                    // A failed chmod is only logged, and callback still receives the file.
                    Runtime.getRuntime().exec(new String[]{"chmod", "755", file.getAbsolutePath()});
                    if (ApphubConfig.DEBUG_COLLECT) {
                        Log.d(TAG, "CHOMOD 755 ");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            callback(file);
        }
    }
}
