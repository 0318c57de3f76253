// Stand-in for the host platform's formula service: runs a formula script with Apache Commons JEXL.
// Variables are the given map (a record's fields read as var.field); the public methods of the last
// registered function set are called as plain functions.
package kd.bos.formula.platform.engine;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class FormulaEngine {
    private static Object functions;

    public static void registerFunctions(Object functionSet) {
        functions = functionSet;
    }

    public static Object runFormula(String formula, Map<String, Object> vars) {
        JexlBuilder builder = new JexlBuilder().strict(true).silent(false).permissions(JexlPermissions.UNRESTRICTED);
        if (functions != null) {
            builder.namespaces(java.util.Collections.singletonMap(null, functions));
        }
        JexlEngine engine = builder.create();
        try {
            return engine.createScript(formula).execute(new MapContext(vars));
        } catch (JexlException e) {
            throw new RunFormulaException(e.getMessage(), e);
        }
    }
}
