// Stand-in for the host platform: the edit control showing a property of a referenced record.
package kd.bos.form.field;

public class BasedataPropEdit extends FieldEdit {
}
