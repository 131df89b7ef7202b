// Stand-in for the host platform's FormMetadataCache: form configs registered by the host, by form id.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static void register(FormConfig config) { CONFIGS.put(config.getFormId(), config); }

    /** The registered config; an unregistered form is its own entity, captioned with its id. */
    public static FormConfig getFormConfig(String formId) {
        if (formId == null) return null;
        return CONFIGS.computeIfAbsent(formId, id -> new FormConfig(id, new LocaleString(id), id));
    }
}
