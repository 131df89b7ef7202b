// Stand-in for the host platform's multilingual text: language -> text; the current language comes from RequestContext (zh_CN by default).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static String currentLang() {
        try {
            RequestContext rc = RequestContext.get();
            if (rc != null && rc.getLang() != null) {
                return rc.getLang().toString();
            }
        } catch (RuntimeException e) {
            // no context yet: default language
        }
        return DEFAULT_LANG;
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null) {
            v = get(DEFAULT_LANG);
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    public String getDefaultItem() {
        return getLocaleValue();
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
