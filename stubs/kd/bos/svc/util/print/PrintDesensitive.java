// Stand-in for the host platform's print desensitizing rules: none are configured, so text is kept (null = unchanged).
package kd.bos.svc.util.print;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrintDesensitive {
    public static Object desensitize(String entityName, String fieldName, String text) {
        return null;
    }

    public static Object desensitize(IDataEntityProperty prop, String text) {
        return null;
    }
}
