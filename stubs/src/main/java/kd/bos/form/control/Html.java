// Stand-in for the host platform: a control showing HTML content.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    @Override
    public String describe() {
        return super.describe() + " content=" + content;
    }
}
