// Stand-in for the host platform: a check box field.
package kd.bos.entity.property;

import kd.bos.host.Values;

public class BooleanProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        return Values.toBoolean(value);
    }
}
