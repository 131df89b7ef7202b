// Stand-in for the host platform's print count field property: integer count of prints.
package kd.bos.entity.property;

public class PrintCountProp extends IntegerProp {
    /** When the print count is recorded. */
    public enum PrintRecordModel {
        OPERATE, PRINT
    }
}
