// Stand-in for the host platform: a reference field of its own kind (Org).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
