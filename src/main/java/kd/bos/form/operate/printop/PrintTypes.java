/*
 * Distinguishes printing from previewing, each carrying a fixed integer code.
 */
package kd.bos.form.operate.printop;

public enum PrintTypes {

    Print(0), Preview(1);

    private int intValue;

    private PrintTypes(int value) {
        intValue = value;
    }

    public int getValue() {
        return intValue;
    }

}
