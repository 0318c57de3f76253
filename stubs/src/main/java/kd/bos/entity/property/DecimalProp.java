// Stand-in for the host platform: a decimal field (empty reads as zero).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.host.Values;

public class DecimalProp extends FieldProp {
    private BigDecimal max;
    private BigDecimal min;
    private int precision = 23;
    private int scale = 10;

    /** The bounds, precision and scale the metadata gives (max, min, precision, scale). */
    public void setBounds(BigDecimal max, BigDecimal min, Integer precision, Integer scale) {
        this.max = max;
        this.min = min;
        this.precision = precision == null ? this.precision : precision;
        this.scale = scale == null ? this.scale : scale;
    }

    public BigDecimal getMax() {
        return max;
    }

    public BigDecimal getMin() {
        return min;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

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
