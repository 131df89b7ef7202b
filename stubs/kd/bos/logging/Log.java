// Stand-in for the host platform's logger: writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    public Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) { logger.info(msg); }
    public void info(String msg, Object... args) { logger.info(format(msg, args)); }
    public void info(String msg, Throwable t) { logger.log(Level.INFO, msg, t); }
    public void debug(String msg) { logger.fine(msg); }
    public void debug(String msg, Object... args) { logger.fine(format(msg, args)); }
    public void warn(String msg) { logger.warning(msg); }
    public void warn(String msg, Object... args) { logger.warning(format(msg, args)); }
    public void warn(String msg, Throwable t) { logger.log(Level.WARNING, msg, t); }
    public void warn(Throwable t) { logger.log(Level.WARNING, String.valueOf(t), t); }
    public void error(String msg) { logger.severe(msg); }
    public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
    public void error(String msg, Object... args) { logger.severe(format(msg, args)); }
    public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
    public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
    public boolean isInfoEnabled() { return logger.isLoggable(Level.INFO); }

    private static String format(String msg, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (Object a : args) {
            int i = sb.indexOf("{}");
            if (i < 0) {
                sb.append(' ').append(a);
            } else {
                sb.replace(i, i + 2, String.valueOf(a));
            }
        }
        return sb.toString();
    }
}
