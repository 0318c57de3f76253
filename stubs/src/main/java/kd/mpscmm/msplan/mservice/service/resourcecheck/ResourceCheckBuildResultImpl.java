// Stand-in for the planning app's (msplan) resource-check service IResourceCheckBuildResult: a small
// working replacement written from its caller, the bill lists' resource check.
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ResourceCheckBuildResultImpl {
    /**
     * Starts a check run: for each scheme and selected bill, its result record (msplan_bizbillcheckresult,
     * made on the first run) is emptied and tagged with a new tag id, which is returned; the check task
     * then fills the records of that tag.
     */
    public Long buildResultData(Set<Long> bizIds, Set<Long> resourceCheckIds) {
        long tagId = ID.genLongId();
        for (Long schemeId : resourceCheckIds) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "msplan_resourcecheck");
            String idTag = StringUtils.isEmpty(scheme.getString("idsetfieldtag")) ? "id" : scheme.getString("idsetfieldtag");
            for (Long bizId : bizIds) {
                QFilter filter = new QFilter("bizbillid", "=", bizId).and("bizentity", "=", scheme.getString("mainentity"))
                        .and("bizidtag", "=", idTag).and("srcresourcecheck", "=", schemeId);
                DynamicObject result = BusinessDataServiceHelper.loadSingle("msplan_bizbillcheckresult", "*", new QFilter[] {filter});
                if (result == null) {
                    result = new DynamicObject(EntityMetadataCache.getDataEntityType("msplan_bizbillcheckresult"));
                    result.set("bizbillid", bizId);
                    result.set("bizentity", scheme.getString("mainentity"));
                    result.set("bizidtag", idTag);
                    result.set("srcresourcecheck", schemeId);
                }
                result.set("tagid", tagId);
                result.set("checkremark", null);
                SaveServiceHelper.save(new DynamicObject[] {result});
            }
        }
        return tagId;
    }
}
