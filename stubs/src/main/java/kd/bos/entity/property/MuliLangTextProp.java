// Stand-in for the host platform: a multi-language text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends TextProp {
    private DynamicCollectionProperty localeCollection;
    private DynamicSimpleProperty localeProperty;

    /** The row collection ("multilanguagetext") and its property that hold the text's other languages. */
    public void setLocaleProperty(DynamicCollectionProperty localeCollection, DynamicSimpleProperty localeProperty) {
        this.localeCollection = localeCollection;
        this.localeProperty = localeProperty;
    }

    @Override
    public Object getDefaultValue() {
        return new LocaleString("");
    }

    @Override
    public Object convert(Object value) {
        return value instanceof LocaleString ? value : new LocaleString(value == null ? "" : value.toString());
    }
}
