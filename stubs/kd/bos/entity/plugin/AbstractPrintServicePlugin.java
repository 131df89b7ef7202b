// Stand-in for the host platform's print service plug-in base: a template's plug-in class extends it.
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeLoadDataArgs;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public abstract class AbstractPrintServicePlugin {
    private MainEntityType context;

    public void setContext(MainEntityType context) { this.context = context; }
    public MainEntityType getContext() { return context; }
    public void beforeLoadData(BeforeLoadDataArgs e) { }
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) { }
}
