// Stand-in for the host platform's formula service: what the formula designer opens with.
package kd.bos.formula.platform.builder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.formula.platform.api.VarInfo;

public class FormulaDesignerParameter {
    private String formulaStr;
    private boolean baseFunctions;
    private final List<VarInfo> varInfos = new ArrayList<>();
    private final List<Object> functionSets = new ArrayList<>();

    /** The designer's mode and editability: its look only, not shown here. */
    public void setRunMode(int runMode) {
    }

    public void setEditable(boolean editable) {
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    /** A business object the formula may read; the caller offers each as a variable too, and the variables show. */
    public void addEntity(String entityNumber) {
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
