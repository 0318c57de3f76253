// Stand-in for the host platform: the result of a push: a report per source bill and the target bills made.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return message == null && billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    /** The push's message, else that of the first source bill that failed. */
    public String getMessage() {
        return message != null ? message
                : billReports.stream().filter(r -> !r.isSuccess()).map(SourceBillReport::getFailMessage).findFirst().orElse(null);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills made, after the provider filled their references. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }
}
