package kd.bos.form;

/** Stand-in for the host platform's form configuration: the number of the app owning the form. */
public class FormConfig {
    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
