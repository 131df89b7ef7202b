// Stand-in for the host platform's print plug-in proxy: creates the template's plug-in classes by name and fires events to them.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeLoadDataArgs;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public class PrintServicePluginProxy {
    private final List<AbstractPrintServicePlugin> plugins = new ArrayList<>();

    public PrintServicePluginProxy(List<Map<String, Object>> pluginInfos) {
        if (pluginInfos == null) {
            return;
        }
        for (Map<String, Object> info : pluginInfos) {
            Object className = info.get("className");
            if (className == null) {
                continue;
            }
            try {
                Object p = Class.forName(className.toString()).getDeclaredConstructor().newInstance();
                if (p instanceof AbstractPrintServicePlugin) {
                    plugins.add((AbstractPrintServicePlugin) p);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("print plug-in not found: " + className, e);
            }
        }
    }

    public List<AbstractPrintServicePlugin> getPlugins() { return plugins; }

    public void setContext(MainEntityType context) {
        plugins.forEach(p -> p.setContext(context));
    }

    public void fireBeforeLoadData(BeforeLoadDataArgs e) {
        plugins.forEach(p -> p.beforeLoadData(e));
    }

    public void fireCustomPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        plugins.forEach(p -> p.customPrintDataEntities(e));
    }
}
