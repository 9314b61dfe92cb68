package io.mega.megablelib;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the API server at MegaAuth.SERVER_URL: the SDK's credential check and the upload of
 * synced monitor records. Every request runs on one background executor.
 */
class MegaHttp {
    private static final String TAG = "MegaHttp";
    private static final String PATH_AUTH = "/sdk/auth";
    private static final String PATH_UPLOAD = "/data/upload";
    private static final int TIMEOUT_MS = 10000;

    private static MegaHttp instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    static synchronized MegaHttp getInstance() {
        if (instance == null) {
            instance = new MegaHttp();
        }
        return instance;
    }

    void submit(Runnable task) {
        executor.execute(task);
    }

    /**
     * Posts the SDK credentials (appId, appKey, androidBundleId).
     *
     * @return true only when the server answers 200 with code 0; false on a refusal or any failure
     */
    static boolean querySdkAuth(HashMap<String, Object> params) {
        JSONObject reply = post(PATH_AUTH, params);
        return reply != null && reply.optInt("code", -1) == 0;
    }

    /**
     * Posts one completed monitor record (base64 data, dataStopType, dataType).
     */
    static JSONObject requestPost(HashMap<String, Object> params) {
        return post(PATH_UPLOAD, params);
    }

    /**
     * @return the server's JSON reply to a 200, or null
     */
    private static JSONObject post(String path, HashMap<String, Object> params) {
        if (MegaAuth.SERVER_URL == null) {
            MLog.e(TAG, "no server url");
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(MegaAuth.SERVER_URL + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(new JSONObject(params).toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            MLog.d(TAG, "POST " + path + " -> " + code);
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return new JSONObject(body.toString("UTF-8"));
            }
        } catch (Exception e) {
            MLog.e(TAG, "POST " + path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
