// Stand-in for the host platform: a business rule.
package kd.bos.entity.rule;

public class BR extends AbstractRule {
}
