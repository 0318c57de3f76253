// Stand-in for the host platform: reads a form's designer metadata (here: its metadata file; the id is the form number).
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.FormMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.mvc.list.AbstractListView;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return FormMeta.find(number) == null ? null : number;
    }

    /** The form's designer metadata: the metadata file. */
    public static Map<String, Object> loadDesignerMetadata(String id, String locale) {
        return FormMeta.get(id).json;
    }

    /**
     * The form's controls as designer items: buttons (and toolbar items) with their names and drop-down items;
     * for the entity, its fields (entries' too) with their kinds. The first item is the form's root, holding
     * its list's metadata: the list template's toolbar items and the metadata's listFields as columns.
     */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        FormMeta meta = FormMeta.get(id);
        if (category == MetaCategory.Entity) {
            EntityMetadata entity = new EntityMetadata();
            meta.fieldKinds.forEach((key, kind) -> entity.getFields().put(key, new Field(key, kind)));
            return entity;
        }
        FormMetadata form = new FormMetadata();
        for (Map.Entry<String, String> c : meta.controls.entrySet()) {
            JSONObject spec = meta.controlSpec(c.getKey());
            ControlAp<?> item;
            if ("button".equals(c.getValue()) || "baritem".equals(c.getValue())) {
                ButtonAp button = new ButtonAp();
                JSONObject dropdown = spec.getJSONObject("items");
                if (dropdown != null) {
                    dropdown.forEach((k, title) -> button.getDropdownItems().add(new DropdownItem(k, new LocaleString(title.toString()))));
                }
                item = button;
            } else {
                item = new ControlAp<>();
            }
            item.setKey(c.getKey());
            item.setName(new LocaleString(spec.getString("name") == null ? c.getKey() : spec.getString("name")));
            form.getItems().add(item);
        }
        BasedataFormAp root = new BasedataFormAp();
        root.setKey(id);
        for (int i = 0; i < AbstractListView.LIST_TOOLBAR.length; i++) {
            BarItemAp bar = new BarItemAp();
            bar.setKey(AbstractListView.LIST_TOOLBAR[i]);
            bar.setIndex(i);
            root.getListMeta().getItems().add(bar);
        }
        for (Object field : meta.json.getJSONArray("listFields") == null ? new JSONArray() : meta.json.getJSONArray("listFields")) {
            ListColumnAp column = new ListColumnAp();
            column.setKey(field.toString());
            column.setListFieldId(field.toString());
            root.getListMeta().getItems().add(column);
        }
        form.getItems().add(0, root);
        return form;
    }
}
