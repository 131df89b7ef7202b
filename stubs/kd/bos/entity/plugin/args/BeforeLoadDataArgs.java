// Stand-in for the host platform's print-plugin event args: lets a plug-in cancel loading a data source.
package kd.bos.entity.plugin.args;

public class BeforeLoadDataArgs {
    private boolean cancel;
    private final String dataSourceName;

    public BeforeLoadDataArgs(boolean cancel, String dataSourceName) {
        this.cancel = cancel;
        this.dataSourceName = dataSourceName;
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public String getDataSourceName() { return dataSourceName; }
}
