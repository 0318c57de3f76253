// Stand-in for the host platform: a label showing a text.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String describe() {
        return super.describe() + " text=" + text;
    }
}
