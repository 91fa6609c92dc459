package kd.bos.trace;

/** Stand-in for the host platform's tracer: spans do nothing. */
public final class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
