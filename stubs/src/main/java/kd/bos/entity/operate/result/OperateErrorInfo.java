package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Stand-in for the host platform's operation error: bill, entry, row, field and message. */
public class OperateErrorInfo {
    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private final Object entryPkValue;
    private String message;
    private int rowIndex;
    private String fieldKey;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, Object entryPkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.entryPkValue = entryPkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public Object getEntryPkValue() {
        return entryPkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
