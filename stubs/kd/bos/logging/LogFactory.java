// Stand-in for the host platform's log factory: hands out java.util.logging based loggers.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
