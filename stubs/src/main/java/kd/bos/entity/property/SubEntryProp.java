// Stand-in for the host platform: a sub-entry, whose rows belong to a row of its parent entry.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
