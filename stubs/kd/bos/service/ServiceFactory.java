// Stand-in for the host platform's service registry. A service is looked up by interface/class or by
// name: first what was registered; "PrintService" is the project's NotePrintService; IPrintTemplateService
// comes from the project's PrintTemplateServiceFactory; otherwise the class itself, or its stand-in
// implementation next to it (XImpl, or X without the leading I), is created once.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.print.IPrintService;
import kd.bos.mservice.print.PrintServiceImpl;
import kd.bos.permission.api.IUserService;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.IWorkflowService;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    public static void register(Class<?> type, Object service) {
        SERVICES.put(type.getName(), service);
    }

    public static void clear() {
        SERVICES.clear();
    }

    /** Drops what was registered under the name (a registered override ends). */
    public static void unregister(String name) {
        SERVICES.remove(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.computeIfAbsent(type.getName(), k -> create(type));
    }

    public static Object getService(String name) {
        Object s = SERVICES.get(name);
        if (s != null) {
            return s;
        }
        if ("PrintService".equals(name)) {
            // a fresh instance per call: NotePrintService caches templates per instance
            return newInstance("kd.bos.servicehelper.print.NotePrintService");
        }
        try {
            return getService(Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no service named " + name);
        }
    }

    private static Object create(Class<?> type) {
        if (type == IPrintService.class) {
            return new PrintServiceImpl();
        }
        if (type == IWorkflowService.class) {
            return new WorkflowServiceHelper.Service();
        }
        if (type == IUserService.class) {
            return new UserServiceImpl();
        }
        if ("kd.bos.template.orgctrl.service.IPrintTemplateService".equals(type.getName())) {
            try {
                return Class.forName("kd.bos.template.orgctrl.service.PrintTemplateServiceFactory")
                        .getMethod("getService").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
            return newInstance(type.getName());
        }
        String pkg = type.getPackage().getName() + ".";
        String simple = type.getSimpleName();
        String[] names = {pkg + simple + "Impl",
            simple.startsWith("I") ? pkg + simple.substring(1) : null};
        for (String n : names) {
            if (n == null) {
                continue;
            }
            try {
                Class<?> c = Class.forName(n);
                if (type.isAssignableFrom(c)) {
                    return c.getDeclaredConstructor().newInstance();
                }
            } catch (ReflectiveOperationException ignore) {
                // try the next name
            }
        }
        throw new IllegalStateException("no stand-in service for " + type.getName());
    }

    private static Object newInstance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + cls, e);
        }
    }
}
