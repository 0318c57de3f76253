// Stand-in for the host platform: the state of a record: whether it was read from (or saved to) the database.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    /** The ordinals of the properties a business change is marked on. */
    private final java.util.Set<Integer> bizChanged = new java.util.TreeSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.contains(ordinal);
    }
}
