package kd.bos.dataentity.resource;

/** Stand-in for the host platform's resource manager: returns the given text. */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
