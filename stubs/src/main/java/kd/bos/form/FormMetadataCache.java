// Stand-in for the host platform: form configurations; every form here edits the entity of its own id.
package kd.bos.form;

import kd.bos.host.FormMeta;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(FormMeta.get(formId).id);
    }
}
