/*
 * Supplies the control keys of the org tree, its search box and its include-children checkbox to
 * the shared allocation tree logic.
 */
package kd.bos.template.orgctrl.plugin;

public class TemplateUnAllocateTreeListPlugin extends AbstractTemplateAllocateTreePlugin {
    @Override
    public String getTreePluginKey() {
        return "treeviewap";
    }

    @Override
    public String getTreeSearchPluginKey() {
        return "searchap_tree";
    }

    @Override
    public String getTreeIncludeChildPluginKey() {
        return "chkincludechild";
    }
}
