// Stand-in for the host platform: a field of an entity's designer metadata, with its kind.
package kd.bos.metadata.entity.commonfield;

public class Field {
    private final String key;
    private final String type;

    public Field(String key, String type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    /** The kind of the field, as the metadata file names it (text, basedata, unit, date, ...). */
    public String getType() {
        return type;
    }
}
