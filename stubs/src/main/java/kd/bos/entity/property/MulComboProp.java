// Stand-in for the host platform: a multi-select drop-down field; its value holds the chosen items' values as ",A,B,".
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
