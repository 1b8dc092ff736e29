package com.meltelin.apphub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.meltelin.apphub.collect.SaturnData;
import com.meltelin.apphub.upgrade.DownloadHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ServerStub;

/** Each job run as a host app runs it, against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ApphubTest {
    private static final String AUTH_KEY = "auth-key";
    private static final byte[] UPGRADE = "#!/bin/sh\necho upgraded\n".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private ServerStub stub;
    private final List<String> results = new ArrayList<>();
    private final Callback callback = results::add;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File upgrade = new File(app.getCacheDir(), "upgrade.sh");
        Files.write(upgrade.toPath(), UPGRADE);
        stub = new ServerStub(0, "APPID", "SECRET", app.getPackageName(), 2, upgrade);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        SaturnData.deviceId = null;
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private JSONObject awaitResult() throws Exception {
        await(() -> !results.isEmpty());
        return new JSONObject(results.remove(0));
    }

    @Test
    public void requestsAreSignedWithTheManifestCredentials() throws Exception {
        Apphub apphub = new Apphub(app);
        apphub.checkForUpgrade(callback);
        assertEquals("success", awaitResult().getString("status"));

        apphub.setAppSecret("OTHER");
        apphub.checkForUpgrade(callback);
        assertEquals("bad app id or signature", awaitResult().getString("message"));
    }

    @Test
    public void withoutCredentialsInTheManifestItLogsAndRequestsAreRefused() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        Apphub apphub = new Apphub(app);
        assertTrue(ShadowLog.getLogsForTag("Apphub").stream()
                .anyMatch(l -> l.msg.equals("Can not read APPID, APPSECRET")));
        apphub.checkForUpgrade(callback);
        assertEquals("fail", awaitResult().getString("status"));
    }

    @Test
    public void setDebugTurnsTheLogsOfEveryPartOff() throws Exception {
        Apphub apphub = new Apphub(app);
        apphub.init("odm", "brand", "chip", "model", "src", "1", AUTH_KEY);
        for (boolean debug : new boolean[] {false, true}) {
            apphub.setDebug(debug);
            ShadowLog.clear();
            apphub.provision(callback);
            apphub.checkForUpgrade(callback);
            await(() -> results.size() == 2 && stub.requestLogs.size() > (debug ? 1 : 0));
            results.clear();
            for (String tag : new String[] {"ProvisionMain", "CollectionMain", "ConnectionHelper"}) {
                assertEquals(tag, debug, !ShadowLog.getLogsForTag(tag).isEmpty());
            }
        }
    }

    @Test
    public void provisionIsRefusedByTheLicenceServerAndLogged() throws Exception {
        Apphub apphub = new Apphub(app);
        apphub.init("odm", "brand", "chip", "model", "src", "1", AUTH_KEY);
        apphub.provision(callback);
        List<String> second = new ArrayList<>();
        apphub.provision(second::add);
        assertTrue(ShadowLog.getLogsForTag("ProvisionMain").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.contains("waiting for result")));

        await(() -> !results.isEmpty() && !stub.requestLogs.isEmpty());
        String digest = ServerStub.sha256("auth-fail" + AUTH_KEY);
        assertEquals(List.of(digest), results);
        assertTrue(second.isEmpty());
        JSONObject log = new JSONObject(stub.requestLogs.get(0));
        assertEquals("auth-fail", log.getString("rstCode"));
        assertEquals(digest, log.getString("rstKey"));
        assertEquals(AUTH_KEY, log.getString("authKey"));
    }

    @Test
    public void provisionWithNoServerIsASystemError() throws Exception {
        stub.stop();
        Apphub apphub = new Apphub(app);
        apphub.init("odm", "brand", "chip", "model", "src", "1", AUTH_KEY);
        apphub.provision(callback);
        await(() -> !results.isEmpty());
        assertEquals(ServerStub.sha256("auth-syserror" + AUTH_KEY), results.get(0));
    }

    @Test
    public void collectRegistersTheDeviceAndUploadsItsApps() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Apphub apphub = new Apphub(app);
        apphub.collect();
        await(() -> stub.uploads.containsKey("dev-1"));

        assertEquals("dev-1", Settings.Global.getString(app.getContentResolver(), "saturn_device_id"));
        JSONObject registered = new JSONObject(stub.devices.get("dev-1"));
        assertEquals(Build.MANUFACTURER, registered.getJSONObject("product").getString("manufacturer"));
        assertEquals(app.getPackageName(), registered.getString("appName"));
        String kernel = new String(Files.readAllBytes(Paths.get("/proc/version"))).split(" ")[2];
        assertEquals(kernel, registered.getJSONObject("system").getString("kernelVersion"));
        JSONObject upload = new JSONObject(stub.uploads.get("dev-1").get(0));
        assertEquals(0, upload.getInt("uploadType"));
        List<String> apps = new ArrayList<>();
        JSONArray appList = upload.getJSONArray("appList");
        for (int i = 0; i < appList.length(); i++) {
            apps.add(appList.getJSONObject(i).getString("pkg"));
        }
        assertTrue(apps.toString(), apps.containsAll(List.of(app.getPackageName(), other.packageName)));

        // A later start reads the stored id: no second registration.
        SaturnData.deviceId = null;
        apphub.collect();
        await(() -> stub.uploads.get("dev-1").size() == 2);
        assertEquals(1, stub.devices.size());
    }

    @Test
    public void collectWithoutNetworkWaitsForTheConnectivityBroadcast() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        new Apphub(app).collect();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(stub.devices.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> stub.uploads.containsKey("dev-1"));
    }

    @Test
    public void checkForUpgradeGetsTheAnswerForThisPackageAndVersion() throws Exception {
        Apphub apphub = new Apphub(app);
        apphub.checkForUpgrade(callback);
        JSONObject data = awaitResult().getJSONObject("data");
        assertEquals("1", data.getString("upgrade"));
        assertEquals("2", data.getString("versionCode"));
        assertEquals("http://dc.service.example/files/upgrade.sh", data.getString("url"));

        stub.stop();
        apphub.checkForUpgrade(callback);
        await(() -> !results.isEmpty());
        assertNull(results.get(0));
    }

    @Test
    public void downloadFileSavesTheServedBytesAsAnExecutable() throws Exception {
        List<File> files = new ArrayList<>();
        DownloadHelper helper = new DownloadHelper() {
            @Override
            public void callback(File file) {
                files.add(file);
            }
        };
        String target = new File(app.getFilesDir(), "upgrade.sh").getPath();
        helper.downloadFile("http://dc.service.example/files/upgrade.sh", target);
        await(() -> !files.isEmpty());
        assertEquals(target, files.get(0).getPath());
        assertArrayEquals(UPGRADE, Files.readAllBytes(files.get(0).toPath()));
        assertTrue(files.get(0).canExecute());

        // Failures give null, not the file already at the path or a part of the new one.
        helper.downloadFile("http://dc.service.example/files/missing.sh", target);
        await(() -> files.size() == 2);
        assertNull(files.get(1));
        try (ServerSocket broken = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = broken.accept()) {
                    s.getInputStream().read(new byte[1024]);
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "100\r\n#!/bin/sh\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            helper.downloadFile("http://localhost:" + broken.getLocalPort() + "/upgrade.sh", target);
            await(() -> files.size() == 3);
        }
        assertNull(files.get(2));
        stub.stop();
        helper.downloadFile("http://dc.service.example/files/upgrade.sh", target);
        await(() -> files.size() == 4);
        assertNull(files.get(3));
    }
}
