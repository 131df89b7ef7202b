// Stand-in for the host platform's service dispatcher: calls the named service's method in-process,
// choosing the public method with that name whose parameters accept the arguments. The two script-print
// methods of "PrintService" go to the host's script print stand-in, all else to the registry's service.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.print.ScriptPrintService;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    /**
     * The appId argument is never read: the service is found by its name alone, whereas the host
     * uses the app id to route the call to that app's service.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invokeService(appId, serviceName, methodName, args);
    }

    public static Object invokeService(String appId, String serviceName, String methodName, Object... args) {
        Object service = "PrintService".equals(serviceName)
                && Arrays.asList("createScriptPrintJob", "createEasyScriptPrintJob").contains(methodName)
                ? new ScriptPrintService() : ServiceFactory.getService(serviceName);
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(service, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new KDException(t, BosErrorCode.bOS, String.valueOf(t));
                } catch (IllegalAccessException e) {
                    throw new KDException(e, BosErrorCode.bOS, e.getMessage());
                }
            }
        }
        throw new KDException(BosErrorCode.bOS, "service " + serviceName + " has no method " + methodName
                + " taking " + a.length + " such argument(s)");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
