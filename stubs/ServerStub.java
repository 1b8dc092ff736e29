/*
 * Stand-in for Apphub's collection server (dc.service.example) and licence server
 * (provision.example), which can't be had here. It is not either server: it answers the calls
 * that Apphub makes, from what it is sent, and the licence check it always refuses.
 * Clients reach it as an HTTP proxy: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 *
 * Run: java stubs/ServerStub.java PORT APPID SECRET [PACKAGE VERSIONCODE FILE]
 * (the newest version it holds for PACKAGE, and the file it serves for that upgrade)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ServerStub {
    private static final String API = "/devinfo/v1/";

    private final String appId;
    private final String secret;
    private final String upgradePackage;
    private final int upgradeVersion;
    private final File upgradeFile;
    private final HttpServer server;

    /** What was posted: registrations by device id, uploads by device id, request logs. */
    public final Map<String, String> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, List<String>> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> requestLogs = Collections.synchronizedList(new ArrayList<>());

    public ServerStub(int port, String appId, String secret, String upgradePackage,
                      int upgradeVersion, File upgradeFile) throws IOException {
        this.appId = appId;
        this.secret = secret;
        this.upgradePackage = upgradePackage;
        this.upgradeVersion = upgradeVersion;
        this.upgradeFile = upgradeFile;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServerStub stub = args.length >= 6
                ? new ServerStub(Integer.parseInt(args[0]), args[1], args[2], args[3],
                        Integer.parseInt(args[4]), new File(args[5]))
                : new ServerStub(Integer.parseInt(args[0]), args[1], args[2], null, 0, null);
        System.out.println("stub: listening on localhost:" + stub.port());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        System.out.println("stub: " + method + " " + path
                + (query.isEmpty() ? "" : " " + query)
                + (body.isEmpty() ? "" : " " + (body.length() > 160 ? body.substring(0, 160) + "..." : body)));

        if (path.startsWith("/files/")) {
            if (upgradeFile != null && upgradeFile.isFile()
                    && path.equals("/files/" + upgradeFile.getName())) {
                send(ex, 200, Files.readAllBytes(upgradeFile.toPath()));
            } else {
                send(ex, 404, new byte[0]);
            }
            return;
        }
        if (!path.startsWith(API)) {
            send(ex, 404, new byte[0]);
            return;
        }
        String timestamp = ex.getRequestHeaders().getFirst("Auth-Timestamp");
        if (!appId.equals(ex.getRequestHeaders().getFirst("Auth-AppId"))
                || !sha256(appId + timestamp + secret).equals(ex.getRequestHeaders().getFirst("Auth-Signature"))) {
            answer(ex, "fail", "bad app id or signature", null);
            return;
        }
        String call = method + " " + path.substring(API.length());
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        Map<String, String> data = new LinkedHashMap<>();
        if (call.equals("POST device")) {
            String deviceId = "dev-" + (devices.size() + 1);
            devices.put(deviceId, body);
            data.put("deviceId", deviceId);
            answer(ex, "success", "registered", data);
        } else if (call.equals("GET params")) {
            if (!devices.containsKey(query.get("deviceId"))) {
                answer(ex, "fail", "unknown device", null);
                return;
            }
            data.put("serverUrl", host);
            data.put("isUpgrade", hasUpgrade(query.get("name"), query.get("versionCode")) ? "1" : "0");
            data.put("amount", "1");
            data.put("timeInterval", "24");
            data.put("unit", "3600");
            answer(ex, "success", "params", data);
        } else if (method.equals("PUT") && path.startsWith(API + "device/")) {
            String deviceId = path.substring((API + "device/").length());
            if (!devices.containsKey(deviceId)) {
                answer(ex, "fail", "unknown device", null);
                return;
            }
            uploads.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(body);
            answer(ex, "success", "uploaded " + body.length() + " bytes", null);
        } else if (call.equals("GET upgrade")) {
            boolean upgrade = hasUpgrade(query.get("pkg"), query.get("versionCode"));
            data.put("upgrade", upgrade ? "1" : "0");
            if (upgrade) {
                data.put("versionCode", String.valueOf(upgradeVersion));
                data.put("url", host + "/files/" + upgradeFile.getName());
            }
            answer(ex, "success", "upgrade", data);
        } else if (call.equals("POST provision")) {
            answer(ex, "fail", "licence refused", null);
        } else if (call.equals("POST provision/reqlog")) {
            requestLogs.add(body);
            answer(ex, "success", "logged", null);
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private boolean hasUpgrade(String pkg, String versionCode) {
        try {
            return upgradeFile != null && upgradePackage.equals(pkg)
                    && Integer.parseInt(versionCode) < upgradeVersion;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void answer(HttpExchange ex, String status, String message,
                               Map<String, String> data) throws IOException {
        StringBuilder sb = new StringBuilder("{\"status\":" + quote(status)
                + ",\"message\":" + quote(message));
        if (data != null) {
            String sep = "";
            sb.append(",\"data\":{");
            for (Entry<String, String> e : data.entrySet()) {
                sb.append(sep).append(quote(e.getKey())).append(':').append(quote(e.getValue()));
                sep = ",";
            }
            sb.append('}');
        }
        send(ex, 200, sb.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    public static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
