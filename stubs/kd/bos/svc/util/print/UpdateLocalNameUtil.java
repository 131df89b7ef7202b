// Stand-in for the host platform's template name sync: the stand-in keeps no localized name copies, so nothing to update.
package kd.bos.svc.util.print;

public class UpdateLocalNameUtil {
    public static void updateManageOldTplNameAndNumber(String printMetaId) {
    }
}
