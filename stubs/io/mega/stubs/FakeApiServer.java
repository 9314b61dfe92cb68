/*
 * STAND-IN for the library's API server, which can't be had here: an HTTP server on 127.0.0.1 on a
 * free port (hand url() to MegaBleBuilder.withServerUrl). It stands for a licence server, so the
 * SDK's credential check (POST /sdk/auth) is always refused. An upload (POST /data/upload, JSON with
 * base64 data, dataStopType and dataType) is decoded, kept, and answered with what was stored.
 */
package io.mega.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class FakeApiServer {

    /** One upload as the server stored it. */
    public static class Upload {
        public final byte[] data;
        public final int dataStopType, dataType;

        Upload(byte[] data, int dataStopType, int dataType) {
            this.data = data;
            this.dataStopType = dataStopType;
            this.dataType = dataType;
        }
    }

    private final HttpServer server;
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private volatile int authRequests;

    public FakeApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sdk/auth", exchange -> {
            exchange.getRequestBody().readAllBytes();
            authRequests++;
            answer(exchange, 403, "{\"code\":403,\"msg\":\"refused\"}");
        });
        server.createContext("/data/upload", exchange -> {
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Upload upload = new Upload(Base64.getDecoder().decode(body.getString("data")),
                        body.getInt("dataStopType"), body.getInt("dataType"));
                uploads.add(upload);
                answer(exchange, 200, String.format("{\"code\":0,\"size\":%d,\"dataStopType\":%d,\"dataType\":%d}",
                        upload.data.length, upload.dataStopType, upload.dataType));
            } catch (Exception e) {
                answer(exchange, 400, "{\"code\":400,\"msg\":\"bad upload\"}");
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public int authRequests() {
        return authRequests;
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
