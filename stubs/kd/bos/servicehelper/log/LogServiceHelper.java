// Stand-in for the host platform's operation log: entries are kept in memory, in order.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    private static final List<AppLogInfo> LOGS = new CopyOnWriteArrayList<>();

    public static void addLog(AppLogInfo info) {
        if (info != null) {
            LOGS.add(info);
        }
    }

    public static List<AppLogInfo> getLogs() {
        return new ArrayList<>(LOGS);
    }

    public static void clear() {
        LOGS.clear();
    }
}
