// Stand-in for the host platform: the per-language rows of a multi-language value.
package kd.bos.dataentity.entity;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
}
