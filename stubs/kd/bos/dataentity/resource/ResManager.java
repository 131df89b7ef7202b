// Stand-in for the host platform's text resources: the given text is the default and is returned as is.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * resId and project are ignored, so the text is never localized, unlike the platform, which
     * picks the text for the current language.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
