// Stand-in for the host platform: a menu of an app, opening a form.
package kd.bos.entity.devportal;

public class AppMenuElement {
    private String formNumber;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }
}
