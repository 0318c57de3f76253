// Stand-in for the host platform: a reference field of its own kind (Unit); its quantities may
// follow a change of unit (metadata "follow").
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
    private boolean followUnitToChange;

    public boolean isFollowUnitToChange() {
        return followUnitToChange;
    }

    public void setFollowUnitToChange(boolean followUnitToChange) {
        this.followUnitToChange = followUnitToChange;
    }
}
