package kd.bd.mpdm.common.enums;

/**
 * Business domains of the order bills, named by the prefix of their forms.
 */
public enum DomainEnum {
    /** Process manufacturing (prop_mftorder, prop_mftstock, ...). */
    PROP("prop");

    private final String name;

    DomainEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
