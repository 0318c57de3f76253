// Stand-in for the host platform: a business rule of an entity: its source entity, whether it is
// on, and the fields its condition reads.
package kd.bos.entity.rule;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractRule {
    private String source;
    private boolean enabled = true;
    private Set<String> depFldSet = new HashSet<>();

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getDepFldSet() {
        return depFldSet;
    }

    public void setDepFldSet(Set<String> depFldSet) {
        this.depFldSet = depFldSet;
    }
}
