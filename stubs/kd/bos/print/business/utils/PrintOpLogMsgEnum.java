// Stand-in for the host platform's kinds of print operation log entries.
package kd.bos.print.business.utils;

public enum PrintOpLogMsgEnum {
    PRINT_SUCEESS("print"),
    TPL_ALLOCATE("allocate"),
    TPL_ALLOCATE_QUERY("allocate query"),
    TPL_CANSEL_ALLOCATE("cancel allocate"),
    TPL_CHANGE_ORG("change org"),
    TPL_CHANGE_STRATEGY("change strategy");

    private final String opName;

    PrintOpLogMsgEnum(String opName) {
        this.opName = opName;
    }

    public String getOpName() {
        return opName;
    }
}
