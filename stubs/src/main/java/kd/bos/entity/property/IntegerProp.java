// Stand-in for the host platform: an integer field.
package kd.bos.entity.property;

import kd.bos.host.Values;

public class IntegerProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return (int) Values.toLong(value);
    }
}
