// Stand-in for the host platform: the edit control of a date field; it may hide its quick-pick tips.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
    private boolean tipsHidden;

    public void hideTips() {
        tipsHidden = true;
    }

    @Override
    public String describe() {
        return super.describe() + (tipsHidden ? " tips hidden" : "");
    }
}
