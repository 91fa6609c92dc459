/*
 * Performs HTTP GET calls and AES encryption. get and getInputStreamByWebUrl both go through read,
 * which buffers the whole response body in memory and returns null for any status of 400 or above,
 * so callers must handle null. get then parses the body as UTF-8 JSON into an ElecHttpResult.
 */
package kd.scmc.conm.business.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.conm.business.pojo.ElecHttpResult;

/**
 * 电子签章接口的HTTP调用
 */
public class HttpClientHelper {

    private static final Log logger = LogFactory.getLog(HttpClientHelper.class);

    /**
     * GET 请求，返回体按 {code, msg, data} 解析
     */
    public static ElecHttpResult get(String url, Map<String, String> headers) throws IOException {
        byte[] body = read(url, headers);
        if (body == null) {
            return null;
        }
        // The body must be a JSON object. code and msg are read as strings, and data is kept as
        // whatever fastjson parsed.
        JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        ElecHttpResult result = new ElecHttpResult();
        result.setCode(json.getString("code"));
        result.setMsg(json.getString("msg"));
        result.setData(json.get("data"));
        return result;
    }

    /**
     * 下载地址的文件内容，请求失败时为 null
     */
    public static InputStream getInputStreamByWebUrl(String url) throws IOException {
        byte[] body = read(url, null);
        return body == null ? null : new ByteArrayInputStream(body);
    }

    /**
     * AES 加密，密钥为密钥文本的前16字节（不足补0），结果为URL安全的Base64
     */
    public static String encryptAES(String key, String content) {
        try {
            // Arrays.copyOf cuts a longer key to 16 bytes and pads a shorter one with zero bytes,
            // which always gives AES-128. For example, a 20-byte key keeps its first 16 bytes.
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // The URL-safe alphabet without '=' padding is used so the result can go into a URL
            // unescaped.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
        } catch (Exception e) {
            // Any failure, including a null key or null content, is logged and returns null.
            logger.error("AES加密失败：" + e.getMessage());
            return null;
        }
    }

    private static byte[] read(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The connect timeout is 10 seconds and each read may wait 30 seconds; a timeout reaches
        // the caller as an IOException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        try {
            // A status of 400 or above logs the code and returns null instead of throwing.
            if (conn.getResponseCode() >= 400) {
                logger.error("请求失败，状态码：" + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies the body in 8 KB chunks until the stream is exhausted.
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on every path, including the early null return for an error status.
            conn.disconnect();
        }
    }
}
