package kd.bd.mpdm.common.bombasedata;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按替代方案更新BOM：查询BOM分录
 */
public class ReplaceUpdateBomUtils {
    /** The BOM entry rows with these ids: the BOM, the row, its component (master material) and replacement data. */
    public static DynamicObjectCollection queryBomEntryById(Set<Long> bomEntryIds) {
        return QueryServiceHelper.query("pdm_mftbom", "id bomid,entry.id entryid,entry.entrymaterial.masterid entrymaterialid,"
                + "entry.seq entryseq,entry.entryinvaliddate entryinvaliddate,entry.entryisjumplevel entryisjumplevel,"
                + "entry.entryreplaceplan entryreplaceplan", new QFilter[] {new QFilter("entry.id", "in", bomEntryIds)});
    }
}
