// Stand-in for the host platform's formula service: a variable the formula designer offers.
package kd.bos.formula.platform.api;

public class VarInfo {
    private final String number;
    private final String name;
    private final String type;
    private final String defaultValue;
    private final String direction;
    private final String group;

    public VarInfo(String number, String name, String type, String defaultValue, String direction, String group) {
        this.number = number;
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.direction = direction;
        this.group = group;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDirection() {
        return direction;
    }

    public String getGroup() {
        return group;
    }
}
