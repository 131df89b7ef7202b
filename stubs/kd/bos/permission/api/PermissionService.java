// Stand-in for the host platform's permission service: field control rules are held in memory per
// (user, form), put there by whoever plays the host; a form without rules answers null (no rule set).
package kd.bos.permission.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionService {
    private static final Map<String, FieldControlRules> RULES = new ConcurrentHashMap<>();

    public static void putFieldControlRules(long userId, String formId, FieldControlRules rules) {
        RULES.put(userId + "|" + formId, rules);
    }

    public static void clear() {
        RULES.clear();
    }

    /**
     * This stub ignores appId and looks rules up by user and form only, so the same rules answer
     * for every app.
     */
    public FieldControlRules getFieldControlRules(long userId, String appId, String formId) {
        return RULES.get(userId + "|" + formId);
    }
}
