// Stand-in for the host platform's registry of print facades: empty unless a test registers one.
package kd.bos.print.api.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrtFacadeFactory {
    private static final List<String> CLASSES = new CopyOnWriteArrayList<>();

    public static void register(String className) {
        CLASSES.add(className);
    }

    public static void clear() {
        CLASSES.clear();
    }

    /**
     * This stub ignores the type and returns every registered class name.
     */
    public static List<String> getRegisterClass(FacadeClassType type) {
        return new ArrayList<>(CLASSES);
    }

    public static List<IPrintServiceFacade> getAllPrtServiceFacades() {
        List<IPrintServiceFacade> list = new ArrayList<>();
        for (String c : CLASSES) {
            try {
                list.add((IPrintServiceFacade) Class.forName(c).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create print facade " + c, e);
            }
        }
        return list;
    }
}
