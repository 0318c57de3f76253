// Stand-in for the host platform: a multi-language text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {
    @Override
    public Object getDefaultValue() {
        return new LocaleString("");
    }

    @Override
    public Object convert(Object value) {
        return value instanceof LocaleString ? value : new LocaleString(value == null ? "" : value.toString());
    }
}
