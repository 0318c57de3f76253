// Stand-in for the host platform: a tree base data's parent; a record's long number joins the numbers of
// its ancestors and its own with the delimiter.
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {
    private String longNumberDLM = ".";

    public String getLongNumberDLM() {
        return longNumberDLM;
    }

    public void setLongNumberDLM(String longNumberDLM) {
        this.longNumberDLM = longNumberDLM;
    }
}
