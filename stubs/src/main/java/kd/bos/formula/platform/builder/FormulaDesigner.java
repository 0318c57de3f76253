// Stand-in for the host platform's formula service: opens the formula designer (the host's form
// bos_formuladesigner) as a modal child; its custom parameters show what it offers, and the user's
// formula comes back as FormulaDesignerResult JSON text (the console's returntext).
package kd.bos.formula.platform.builder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.formula.platform.api.VarInfo;

public class FormulaDesigner {
    public static void showModal(IFormView view, CloseCallBack closeCallBack, FormulaDesignerParameter parameter) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("bos_formuladesigner");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCloseCallBack(closeCallBack);
        show.setCustomParam("formula", parameter.getFormulaStr());
        List<String> vars = new ArrayList<>();
        for (VarInfo v : parameter.getVarInfos()) {
            vars.add(v.getNumber() + ":" + v.getName());
        }
        show.setCustomParam("vars", vars);
        List<String> functions = new ArrayList<>();
        if (parameter.hasBaseFormulaFunctions()) {
            functions.add("base");
        }
        for (Object set : parameter.getFormulaFunctions()) {
            for (Method m : set.getClass().getDeclaredMethods()) {
                if (Modifier.isPublic(m.getModifiers())) {
                    functions.add(m.getName());
                }
            }
        }
        show.setCustomParam("functions", functions);
        view.showForm(show);
    }
}
