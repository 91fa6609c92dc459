package kd.bos.context;

/** Stand-in for the host platform's request context: user, trace id and agent set by the host side. */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId;
    private String userName;
    private String traceId;
    private String userAgent;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /** Host-side setup: the signed-in user and the request's trace id and agent. */
    public void setUser(long userId, String userName, String traceId, String userAgent) {
        this.currUserId = userId;
        this.userName = userName;
        this.traceId = traceId;
        this.userAgent = userAgent;
    }
}
