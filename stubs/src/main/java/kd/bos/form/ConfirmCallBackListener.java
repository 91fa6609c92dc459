package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Stand-in for the host platform's confirmation callback: the callback id and the plug-in to call. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
