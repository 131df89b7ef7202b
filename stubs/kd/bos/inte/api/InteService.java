// Stand-in implementation of the internationalisation service. Languages: those the host (test) set, else the
// context language. User formats: those set for the user, else empty number/time/currency formats,
// date "yyyy-MM-dd" and time "HH:mm:ss".
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class InteService implements IInteService {
    private static final List<EnabledLang> LANGS = new ArrayList<>();
    private static final Map<Long, Map<String, Object>> USER_FORMATS = new ConcurrentHashMap<>();

    public static synchronized void setEnabledLangs(List<EnabledLang> langs) {
        LANGS.clear();
        LANGS.addAll(langs);
    }

    public static void setUserFormat(Long userId, Map<String, Object> format) {
        USER_FORMATS.put(userId, format);
    }

    @Override
    public synchronized List<EnabledLang> getLocalLangForPrint(String type) {
        if (!LANGS.isEmpty()) {
            return new ArrayList<>(LANGS);
        }
        String lang = String.valueOf(RequestContext.get().getLang());
        List<EnabledLang> list = new ArrayList<>();
        list.add(new EnabledLang(lang, lang));
        return list;
    }

    @Override
    public Map<String, String> getTimeFormat(Long userId) {
        Map<String, String> m = new HashMap<>();
        Object tf = getUserFormat(userId).get("timeFormat");
        Object pattern = tf instanceof Map ? ((Map<?, ?>) tf).get("timeFormat") : null;
        m.put("timeFormat", pattern == null ? "HH:mm:ss" : pattern.toString());
        return m;
    }

    @Override
    public Map<String, Object> getUserFormat(Long userId) {
        Map<String, Object> stored = userId == null ? null : USER_FORMATS.get(userId);
        if (stored != null) {
            return stored;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("numberFormat", new HashMap<String, Object>());
        m.put("timeFormat", new HashMap<String, Object>());
        m.put("currencyFormat", new HashMap<String, Object>());
        m.put("dateFormat", "yyyy-MM-dd");
        return m;
    }
}
