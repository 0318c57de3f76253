// Stand-in for the host platform: a grid bound to an entry; its state's focused row is the model's.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    public GridState getEntryState() {
        return new GridState();
    }

    public class GridState {
        public int getFocusRow() {
            return view.getModel().getEntryCurrentRowIndex(key);
        }
    }
}
