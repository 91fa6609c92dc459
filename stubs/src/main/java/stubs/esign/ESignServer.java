package stubs.esign;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Replacement for the e-sign service, on 127.0.0.1: answers "/api/contract/refresh" under each
 * environment's base path ("/contractDev", "/contract"). It checks the AES sign with the app's key
 * and the nonce, finds the signed file of the contract number and answers code "0" with
 * data[0].sealInfo.downloadUrl, which it then serves; a bad sign or an unknown contract gets an
 * error code.
 */
public final class ESignServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final Map<String, byte[]> signedFiles = new ConcurrentHashMap<>();

    private ESignServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String base : new String[] { "/contractDev", "/contract" }) {
            server.createContext(base + "/api/contract/refresh", this::refresh);
            server.createContext(base + "/files/", this::file);
        }
        server.start();
    }

    public static ESignServer start() throws IOException {
        return new ESignServer();
    }

    /** The base URL of an environment path, e.g. "/contractDev". */
    public String baseUrl(String basePath) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + basePath;
    }

    public void addApp(String appId, String key) {
        appKeys.put(appId, key);
    }

    public void addSignedFile(String contractNo, byte[] pdf) {
        signedFiles.put(contractNo, pdf);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void refresh(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        JSONObject answer = new JSONObject();
        JSONObject biz = decrypt(appKeys.get(query.get("kdAppId")), query.get("sign"));
        if (biz == null || !query.get("nonce").equals(biz.getString("nonce"))) {
            answer.put("code", "1001");
            answer.put("msg", "sign check failed");
        } else {
            String contractNo = biz.getJSONObject("data").getString("contractNo");
            if (!signedFiles.containsKey(contractNo)) {
                answer.put("code", "1002");
                answer.put("msg", "contract " + contractNo + " not found");
            } else {
                String base = exchange.getHttpContext().getPath().replace("/api/contract/refresh", "");
                JSONObject sealInfo = new JSONObject();
                sealInfo.put("downloadUrl", baseUrl(base) + "/files/" + contractNo);
                JSONObject item = new JSONObject();
                item.put("sealInfo", sealInfo);
                JSONArray data = new JSONArray();
                data.add(item);
                answer.put("code", "0");
                answer.put("msg", "ok");
                answer.put("data", data);
            }
        }
        send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] pdf = signedFiles.get(path.substring(path.lastIndexOf('/') + 1));
        send(exchange, pdf == null ? 404 : 200, pdf == null ? new byte[0] : pdf);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject decrypt(String key, String sign) {
        if (key == null || sign == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"));
            byte[] plain = cipher.doFinal(Base64.getUrlDecoder().decode(sign));
            return JSON.parseObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
