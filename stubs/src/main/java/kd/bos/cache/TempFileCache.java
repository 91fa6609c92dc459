package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform's temp file cache: bytes kept in memory under a URL. */
public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID().toString().replace("-", "");
        files.put(url, readAll(in));
        return url;
    }

    /** The bytes under a URL (a session suffix is ignored), or null. */
    public byte[] getBytes(String url) {
        int cut = url.indexOf("&kdsession=");
        return files.get(cut < 0 ? url : url.substring(0, cut));
    }

    public static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
