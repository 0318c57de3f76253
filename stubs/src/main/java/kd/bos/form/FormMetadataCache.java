// Stand-in for the host platform: form configurations; every form here edits the entity of its own id.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.host.FormMeta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(FormMeta.get(formId).id);
    }

    /** The form's business rules by the entity they run on: the metadata files declare none. */
    public static Map<String, List<AbstractRule>> getAllEntityRules(String formId) {
        return new HashMap<>();
    }

    /** A control of the form's runtime metadata; "_bindermap_" is its binder map: each field's edit, and a unit's quantities. */
    @SuppressWarnings("unchecked")
    public static Object getControl(String formId, String key) {
        if (!"_bindermap_".equals(key)) {
            return null;
        }
        FormMeta meta = FormMeta.get(formId);
        BinderMap binder = new BinderMap();
        for (String field : meta.fieldKinds.keySet()) {
            binder.getMap().put(field.toLowerCase(), new ArrayList<>(List.of(field)));
            DynamicProperty p = meta.getType().findProperty(field);
            if (p instanceof QtyProp && ((QtyProp) p).getUnitProp() != null) {
                ((List<String>) binder.getMap().computeIfAbsent(((QtyProp) p).getUnitProp().toLowerCase() + ".child",
                        k -> new ArrayList<String>())).add(field);
            }
        }
        return binder;
    }
}
