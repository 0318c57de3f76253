// Stand-in for the host platform: the button a user chose in a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
