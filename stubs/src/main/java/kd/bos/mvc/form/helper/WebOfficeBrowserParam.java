/*
 * Plain bean; params is one map handed out for callers to fill, and unset fields other than
 * protocol are null.
 */
package kd.bos.mvc.form.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** Stand-in for the host platform's WebOffice page parameters. */
public class WebOfficeBrowserParam {
    private String formId;
    private String billFormId;
    private String pkId;
    private OperationStatus status;
    private String protocol = "";
    private final Map<String, Object> params = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
