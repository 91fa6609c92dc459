package kd.bos.session;

import java.io.UnsupportedEncodingException;

import kd.bos.context.RequestContext;

/** Stand-in for the host platform's session URL signing: appends the session token. */
public final class EncreptSessionUtils {
    private EncreptSessionUtils() {
    }

    private static String token() {
        return "u" + RequestContext.get().getCurrUserId() + "-" + RequestContext.get().getTraceId();
    }

    public static String encryptSession(String url) {
        return url + "&kdsession=" + token();
    }

    public static String encryptTokenLoinSession(String url) throws UnsupportedEncodingException {
        return url + (url.contains("?") ? "&" : "?") + "kdtoken=" + token();
    }
}
