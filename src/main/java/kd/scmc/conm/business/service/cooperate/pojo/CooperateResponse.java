/*
 * Holds a cooperating party's reply: a success flag that is false by default, a message and
 * untyped data.
 */
package kd.scmc.conm.business.service.cooperate.pojo;

/**
 * 协同方的应答
 */
public class CooperateResponse {

    private boolean success;
    private String message;
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
