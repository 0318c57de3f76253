// Stand-in for the host platform's formula engine: a formula's variables, read by Apache Commons JEXL.
package kd.bos.formula;

import java.util.List;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;

public class FormulaEngine {
    /** The variables a formula uses (a dotted one as written), each once; functions are not variables. */
    public static String[] extractVariables(String formula) {
        Set<List<String>> vars = new JexlBuilder().create().createScript(formula).getVariables();
        return vars.stream().map(v -> String.join(".", v)).distinct().toArray(String[]::new);
    }
}
