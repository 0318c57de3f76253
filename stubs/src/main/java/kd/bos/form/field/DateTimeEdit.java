// Stand-in for the host platform: the edit control of a date or date-time field.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
