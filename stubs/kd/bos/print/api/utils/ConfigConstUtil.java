// Stand-in for the host platform's print configuration switches (system property "print.old.close").
package kd.bos.print.api.utils;

public class ConfigConstUtil {
    public static boolean isOldPrintClose() {
        return Boolean.parseBoolean(System.getProperty("print.old.close", "false"));
    }
}
