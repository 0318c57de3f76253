// Stand-in for the host platform: a tree entry, whose rows name their parent row in "pid".
package kd.bos.entity.property;

public class TreeEntryProp extends EntryProp {
}
