package kd.bos.util;

/** Stand-in for the host platform's reverse-proxy utility: ends a URL with a slash. */
public final class RevProxyUtil {
    private RevProxyUtil() {
    }

    public static String addSlash(String url) {
        return url == null || url.endsWith("/") ? url : url + "/";
    }
}
