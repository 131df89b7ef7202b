// Stand-in for the host platform's FmtInfoUtils: number formats of the main currency (price "pp", amount "ap").
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

public class FmtInfoUtils {
    private static final Map<String, Object> MAIN_CURRENCY_FMT = new HashMap<>();

    static {
        MAIN_CURRENCY_FMT.put("pp", 2);
        MAIN_CURRENCY_FMT.put("ap", 2);
    }

    /** Precisions of the main currency; the host may change them. */
    public static Map<String, Object> getMainCurrencyFmt() { return MAIN_CURRENCY_FMT; }
}
