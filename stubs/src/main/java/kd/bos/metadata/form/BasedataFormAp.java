// Stand-in for the host platform: the root item of a form's designer metadata, holding the metadata of
// the form's list (its toolbar items and columns).
package kd.bos.metadata.form;

public class BasedataFormAp extends ControlAp<Object> {
    private final FormMetadata listMeta = new FormMetadata();

    public FormMetadata getListMeta() {
        return listMeta;
    }
}
