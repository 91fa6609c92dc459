/*
 * Holds the code, message and data of an interface reply. The static factories build local results
 * with code "1" for failure and "0" for success, and leave data null.
 */
package kd.scmc.conm.business.pojo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 电子签章接口返回结果：code 为 "0" 表示成功
 */
public class ElecHttpResult {

    private String code;
    private String msg;
    private Object data;

    /**
     * Failure result with the localized message for missing request parameters.
     */
    public static ElecHttpResult getErrorMsg() {
        return getErrorMsg(ResManager.loadKDString("请求参数缺失。", "ElecHttpResult_0", "scmc-conm-business"));
    }

    public static ElecHttpResult getErrorMsg(String msg) {
        ElecHttpResult result = new ElecHttpResult();
        result.setCode("1");
        result.setMsg(msg);
        return result;
    }

    /**
     * Success result with the given message and null data.
     */
    public static ElecHttpResult getOkMsg(String msg) {
        ElecHttpResult result = new ElecHttpResult();
        result.setCode("0");
        result.setMsg(msg);
        return result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
