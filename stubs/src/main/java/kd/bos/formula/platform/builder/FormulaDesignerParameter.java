// Stand-in for the host platform's formula service: what the formula designer opens with.
package kd.bos.formula.platform.builder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.platform.api.VarInfo;

public class FormulaDesignerParameter {
    private int runMode;
    private boolean editable;
    private String formulaStr;
    private boolean baseFunctions;
    private final List<String> entities = new ArrayList<>();
    private final List<VarInfo> varInfos = new ArrayList<>();
    private final List<Object> functionSets = new ArrayList<>();

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public int getRunMode() {
        return runMode;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void addEntity(String entityNumber) {
        entities.add(entityNumber);
    }

    public List<String> getEntities() {
        return entities;
    }

    public void addVarInfo(VarInfo varInfo) {
        varInfos.add(varInfo);
    }

    public List<VarInfo> getVarInfos() {
        return varInfos;
    }

    /** Offers the engine's own functions. */
    public void addBaseFormulaFunctions() {
        baseFunctions = true;
    }

    public boolean hasBaseFormulaFunctions() {
        return baseFunctions;
    }

    /** Offers a function set: the public methods its class declares. */
    public void addFormulaFunctions(Object functions) {
        functionSets.add(functions);
    }

    public List<Object> getFormulaFunctions() {
        return functionSets;
    }
}
