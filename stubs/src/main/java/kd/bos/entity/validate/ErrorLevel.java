package kd.bos.entity.validate;

/** Stand-in for the host platform's error level. */
public enum ErrorLevel {
    Warning, Error, FatalError
}
