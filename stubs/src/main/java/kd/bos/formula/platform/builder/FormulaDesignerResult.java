// Stand-in for the host platform's formula service: what the formula designer returns (as JSON text):
// the formula as the user reads it (names) and as the engine runs it (numbers).
package kd.bos.formula.platform.builder;

public class FormulaDesignerResult {
    private String formulaAliasStr;
    private String formulaStr;

    public String getFormulaAliasStr() {
        return formulaAliasStr;
    }

    public void setFormulaAliasStr(String formulaAliasStr) {
        this.formulaAliasStr = formulaAliasStr;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }
}
