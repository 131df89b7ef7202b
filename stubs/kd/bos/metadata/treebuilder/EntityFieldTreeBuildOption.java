// Stand-in for the host platform's field-tree build option: which entities' fields the tree shows.
package kd.bos.metadata.treebuilder;

public class EntityFieldTreeBuildOption {
    private boolean onlyBillHead;
    private boolean includeAllMasterProps = true;
    private boolean includeParentEntity = true;
    private boolean includeChildEntity = true;
    private String currentEntity;

    public boolean isOnlyBillHead() { return onlyBillHead; }
    public void setOnlyBillHead(boolean v) { this.onlyBillHead = v; }
    public boolean isIncludeAllMasterProps() { return includeAllMasterProps; }
    public void setIncludeAllMasterProps(boolean v) { this.includeAllMasterProps = v; }
    public boolean isIncludeParentEntity() { return includeParentEntity; }
    public void setIncludeParentEntity(boolean v) { this.includeParentEntity = v; }
    public boolean isIncludeChildEntity() { return includeChildEntity; }
    public void setIncludeChildEntity(boolean v) { this.includeChildEntity = v; }
    public String getCurrentEntity() { return currentEntity; }
    public void setCurrentEntity(String currentEntity) { this.currentEntity = currentEntity; }
}
