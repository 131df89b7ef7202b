// Stand-in for the host platform's mobile list plug-in base.
package kd.bos.list.plugin;

public class AbstractMobListPlugin extends AbstractListPlugin {
}
