// Stand-in for the host platform: the service that holds a form's business rules.
package kd.bos.entity.rule;

public interface RuleContainer {
}
