// Stand-in for the host platform: the value of a condition that compares with nothing (is null / is not null).
package kd.bos.orm.query;

public class QEmptyValue {
    @Override
    public String toString() {
        return "";
    }
}
