// Stand-in for the host platform: a reference to a group (a record of a tree of groups).
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
