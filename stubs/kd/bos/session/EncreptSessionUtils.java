// Stand-in for the host platform's URL session signing: the in-process host needs no signing, the URL is kept.
package kd.bos.session;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url;
    }
}
