// Stand-in for the host platform's Lang: the languages a request may use.
package kd.bos.lang;

import java.util.Locale;
import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public Locale getLocale() {
        return Locale.forLanguageTag(name().replace('_', '-'));
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }

    public static Lang from(String s) {
        if (s == null) return null;
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(s.replace('-', '_'))) return l;
        }
        return null;
    }

    public static Lang from(Locale locale) {
        return locale == null ? null : from(locale.toString());
    }

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
