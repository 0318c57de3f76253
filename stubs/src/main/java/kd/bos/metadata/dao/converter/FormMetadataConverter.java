// Stand-in for the host platform: turns a form's designer metadata (its metadata file) into designer
// items: a field item per header field, an entry item per entry with a column item per entry field.
package kd.bos.metadata.dao.converter;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadataConverter {
    public Object convertTo(Map<String, Object> designerMetadata) {
        JSONObject json = new JSONObject(designerMetadata);
        FormMetadata form = new FormMetadata();
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((key, spec) -> form.getItems().add(fieldAp(new FieldAp(), key, spec)));
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, spec) -> {
                JSONObject es = (JSONObject) spec;
                EntryAp entry = new EntryAp();
                entry.setKey(key);
                entry.setName(new LocaleString(es.getString("name") == null ? key : es.getString("name")));
                entry.setTree(es.getBooleanValue("tree"));
                JSONObject columns = es.getJSONObject("fields");
                if (columns != null) {
                    columns.forEach((k, s) -> entry.getItems().add(fieldAp(new EntryFieldAp(), k, s)));
                }
                form.getItems().add(entry);
            });
        }
        return form;
    }

    private static FieldAp fieldAp(FieldAp ap, String key, Object spec) {
        String name = spec instanceof JSONObject ? ((JSONObject) spec).getString("name") : null;
        ap.setId(key);
        ap.setKey(key);
        ap.setName(new LocaleString(name == null ? key : name));
        return ap;
    }
}
