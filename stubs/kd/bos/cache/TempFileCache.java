// Stand-in for the host platform's temp file cache: files held in memory by id; the URL names the id.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    public static final String CONFIG_KEY = "memory";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    /** Stores the bytes; returns {id, configKey, name, url}. */
    public Map<String, String> save(String name, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, data);
        names.put(id, name);
        Map<String, String> r = new HashMap<>();
        r.put("id", id);
        r.put("configKey", CONFIG_KEY);
        r.put("name", name);
        r.put("url", "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id);
        return r;
    }

    public Map<String, String> save(String name, InputStream in, int timeoutSeconds) {
        try {
            return save(name, in.readAllBytes(), timeoutSeconds);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return save(name, data, timeoutSeconds).get("url");
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return save(name, in, timeoutSeconds).get("url");
    }

    /** Bytes by id, or by a URL that carries "id=...". */
    public byte[] get(String idOrUrl) {
        return files.get(idOf(idOrUrl));
    }

    public InputStream getInputStream(String idOrUrl) {
        byte[] b = get(idOrUrl);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public String getName(String idOrUrl) {
        return names.get(idOf(idOrUrl));
    }

    public boolean exists(String idOrUrl) {
        return files.containsKey(idOf(idOrUrl));
    }

    public void remove(String idOrUrl) {
        files.remove(idOf(idOrUrl));
    }

    private static String idOf(String s) {
        if (s == null) return "";
        int i = s.lastIndexOf("id=");
        if (i < 0) return s;
        String id = s.substring(i + 3);
        int amp = id.indexOf('&');
        return amp < 0 ? id : id.substring(0, amp);
    }
}
