// Stand-in for the host platform's messages to print clients: no client is connected; messages are recorded.
package kd.bos.print.service.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrintClientMsgUtil {
    public enum MsgType {
        S_PRINTER_CHANGE, S_PRINT, S_STOP
    }

    private static final List<String> SENT = new CopyOnWriteArrayList<>();

    public static void sendMsgToClient(String serviceN, MsgType type) {
        SENT.add(serviceN + ":" + type);
    }

    public static List<String> getSentMessages() {
        return SENT;
    }
}
