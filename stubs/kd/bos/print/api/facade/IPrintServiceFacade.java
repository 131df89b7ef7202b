// Stand-in for the host platform's print extension point: hooks around print operations.
package kd.bos.print.api.facade;

import java.util.Map;

public interface IPrintServiceFacade {
    default void beforeDoPrint(Map<String, Object> params) {
    }

    default boolean beforeDoOperate(Map<String, Object> params) {
        return true;
    }

    default boolean afterDoOperate(Map<String, Object> params) {
        return true;
    }
}
