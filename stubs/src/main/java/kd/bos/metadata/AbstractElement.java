// Stand-in for the host platform: an element of designer metadata, known by id and key.
package kd.bos.metadata;

public abstract class AbstractElement {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public abstract String getKey();
}
