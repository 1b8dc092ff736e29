package com.meltelin.apphub.example;

import android.app.Activity;
import android.os.Bundle;

import com.meltelin.apphub.Apphub;
import com.meltelin.apphub.upgrade.DownloadHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/** The host's part: at its start it uses each job of Apphub and prints what comes back. */
public class ExampleActivity extends Activity {
    /** Callbacks still awaited. */
    public static int pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Apphub apphub = new Apphub(getApplicationContext());
        apphub.setDebug(true);
        apphub.init("odm", "brand", "chip", "model", "example", "1.0", "example-auth-key");
        pending = 2;
        apphub.provision(result -> {
            System.out.println("example: provision -> " + result);
            pending--;
        });
        apphub.collect();
        apphub.checkForUpgrade(result -> {
            System.out.println("example: checkForUpgrade -> " + result);
            download(result);
        });
    }

    private void download(String upgrade) {
        try {
            JSONObject data = new JSONObject(upgrade).getJSONObject("data");
            if ("1".equals(data.getString("upgrade"))) {
                new DownloadHelper() {
                    @Override
                    public void callback(File file) {
                        System.out.println(file == null ? "example: download failed"
                                : "example: downloaded " + file + ", " + file.length()
                                + " bytes, executable: " + file.canExecute());
                        pending--;
                    }
                }.downloadFile(data.getString("url"), new File(getFilesDir(), "upgrade.sh").getPath());
                return;
            }
        } catch (JSONException | NullPointerException e) {
            System.out.println("example: no upgrade to download: " + e);
        }
        pending--;
    }
}
