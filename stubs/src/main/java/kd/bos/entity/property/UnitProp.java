// Stand-in for the host platform: a reference field of its own kind (Unit).
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
