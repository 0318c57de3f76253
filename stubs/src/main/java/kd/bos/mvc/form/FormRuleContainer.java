// Stand-in for the host platform: a shown form's business rules, by the entity they run on. No rule
// engine runs here; the metadata files declare no rules.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.rule.RuleContainer;

public class FormRuleContainer implements RuleContainer {
    private Map<String, List<AbstractRule>> allEntityRules = new HashMap<>();
}
