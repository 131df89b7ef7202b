// Stand-in for the host platform's print file store: files held in memory by path; temp URLs go
// through the temp file cache; every URL or path handed out can be read back with readBytes.
package kd.bos.svc.util.print;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;

public class PrintFileUtil {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Stores a produced file under a path like "/print/<taskId>/<attachId>/<name>". */
    public static String saveFile(String taskId, String attachId, String fileName, byte[] bytes) {
        String path = "/print/" + taskId + "/" + attachId + "/" + fileName;
        FILES.put(path, bytes);
        return path;
    }

    public static InputStream getFileInputStream(String filePath, String diskType) {
        byte[] b = readBytes(filePath);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    /** Puts the bytes in the temp file cache and returns a download URL for them ("" for no bytes). */
    public static String byteToTempUrl(String fileName, String appId, String formId, byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        Map<String, String> cp = cache.save(fileName, bytes, 7200);
        String url = String.format("tempfile/print.do?configKey=%s&id=%s", cp.get("configKey"), cp.get("id"));
        RequestContext rc = RequestContext.get();
        String base = rc == null ? null : rc.getClientFullContextPath();
        if (base == null || base.isEmpty()) {
            return url;
        }
        return base.endsWith("/") ? base + url : base + "/" + url;
    }

    /**
     * Reads back a stored file by path, a temp URL (…id=…), a temp file id, or a print download URL
     * (…taskId=…&attachId=…).
     */
    public static byte[] readBytes(String pathOrUrl) {
        if (pathOrUrl == null) {
            return null;
        }
        byte[] b = FILES.get(pathOrUrl);
        if (b != null) {
            return b;
        }
        String attachId = param(pathOrUrl, "attachId");
        if (attachId != null) {
            String taskId = param(pathOrUrl, "taskId");
            for (Map.Entry<String, byte[]> e : FILES.entrySet()) {
                if (e.getKey().contains("/" + attachId + "/") && (taskId == null || e.getKey().startsWith("/print/" + taskId + "/"))) {
                    return e.getValue();
                }
            }
            return null;
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().get(pathOrUrl);
    }

    private static String param(String url, String name) {
        int i = url.indexOf(name + "=");
        if (i < 0 || (i > 0 && Character.isLetter(url.charAt(i - 1)))) {
            return null;
        }
        String v = url.substring(i + name.length() + 1);
        int amp = v.indexOf('&');
        return amp < 0 ? v : v.substring(0, amp);
    }
}
