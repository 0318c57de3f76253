// Stand-in for the host platform: a long field, as primary keys are.
package kd.bos.entity.property;

import kd.bos.host.Values;

public class LongProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        return Values.toLong(value);
    }
}
