// Stand-in for the host platform: the base of the standard tree list plug-ins.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
