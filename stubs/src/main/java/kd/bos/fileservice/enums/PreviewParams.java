package kd.bos.fileservice.enums;

/** Stand-in for the host platform's preview result keys and statuses. */
public enum PreviewParams {
    STATUS("status"), RESULT("result"), ERROR("error"), XLSX_SUCCESS("xlsxSuccess"), PDF_SUCCESS("pdfSuccess"),
    NOT_NEED_CHANGE("notNeedChange");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
