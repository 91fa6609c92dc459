package kd.bos.trace;

/** Stand-in for the host platform's trace span: does nothing. */
public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
