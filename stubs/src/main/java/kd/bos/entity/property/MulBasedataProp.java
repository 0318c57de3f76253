// Stand-in for the host platform: a multi-select base-data field: its value is rows, each referring to
// a record by "fbasedataid" (read as the rows of an entry).
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
}
