// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

import kd.bos.host.Values;

public class DateProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return Values.toDate(value);
    }
}
