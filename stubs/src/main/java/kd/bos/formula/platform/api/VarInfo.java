// Stand-in for the host platform's formula service: a variable the formula designer offers (its number and name
// show; its type, default, direction and group are the designer's own).
package kd.bos.formula.platform.api;

public class VarInfo {
    private final String number;
    private final String name;

    public VarInfo(String number, String name, String type, String defaultValue, String direction, String group) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
