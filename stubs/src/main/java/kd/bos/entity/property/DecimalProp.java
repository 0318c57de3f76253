// Stand-in for the host platform: a decimal field (empty reads as zero).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.host.Values;

public class DecimalProp extends FieldProp {
    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        BigDecimal d = Values.toBigDecimal(value);
        return d == null ? BigDecimal.ZERO : d;
    }
}
