package kd.bos.dataentity.entity;

/** Stand-in for the host platform's localized text: one value for the current locale. */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
