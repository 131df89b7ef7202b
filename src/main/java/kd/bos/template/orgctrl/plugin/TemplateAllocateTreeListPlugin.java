/*
 * Supplies the control keys of the organization tree, its search box and its include-children
 * checkbox to the shared allocation tree logic.
 */
package kd.bos.template.orgctrl.plugin;

public class TemplateAllocateTreeListPlugin extends AbstractTemplateAllocateTreePlugin {

    public String getTreePluginKey() {
        return "treeviewap";
    }

    public String getTreeSearchPluginKey() {
        return "searchap_tree";
    }

    public String getTreeIncludeChildPluginKey() {
        return "chkincludechild";
    }


}
