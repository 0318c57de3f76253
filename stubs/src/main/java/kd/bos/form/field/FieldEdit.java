// Stand-in for the host platform: the edit control of a field.
package kd.bos.form.field;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
    private String entryKey;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The entry whose rows the edit shows a column of; null for a header field. */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    public String describe() {
        return super.describe() + (mustInput ? " must-input" : "") + (caption == null ? "" : " caption=" + caption)
                + (getMetadata().isEmpty() ? "" : " metadata " + JSON.toJSONString(getMetadata(), SerializerFeature.MapSortField));
    }
}
