/*
 * Keeps a transaction-type record's fields consistent while it is edited. When a record is created
 * from a list, the domainid held in the parent list's page cache becomes the default transaction
 * type, except for one fixed node id. The transaction-type F7 is limited to business types from
 * BizTypeHelper that also have domain "1". Changing the BOM expand configuration rebuilds the BOM
 * types from that configuration's entries, and a feed type of "A" makes BOM types mandatory once
 * the data is bound.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.helper.BizTypeHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransactionOutEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String KEY_FEEDTYPE = "feedtype";
    private static final String KEY_BOMTYPES = "bomtypes";
    public static final String MPDM_BOMTYPE = "mpdm_bomtype";
    private static final String KEY_TRANSACTIONTYPE="transactiontype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit transactiontype=this.getView().getControl(KEY_TRANSACTIONTYPE);
        // The listener is registered only on the transaction-type control, and beforeF7Select
        // checks the source key before adding any filter.
        transactiontype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent view is fetched without its plugins, and its cache is read only when it is a
        // list view, so forms opened from elsewhere keep an empty transaction type.
        IFormView pView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (pView instanceof IListView) {
            IPageCache pageCache = pView.getService(IPageCache.class);
            Map<String, String> map = pageCache.getAll();
            String treeNode = map.get("domainid");
            // A missing domainid or one equal to this fixed id leaves the transaction type unset.
            if(treeNode!=null && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(treeNode) ) {
                this.getModel().setValue(KEY_TRANSACTIONTYPE,treeNode);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // BOM展开配置变更时，按配置中的BOM类型重新设置BOM类型
        if("bomexpandconfig" .equals(key)){
            this.bomexpandconfigChanged();
        }
    }

    /**
     * A cleared configuration clears the BOM types. Otherwise the configuration is reloaded, and
     * each entry's non-null BOM type is collected; for example, three entries with one lacking a
     * BOM type yield two BOM types. A configuration with no entries also clears the field.
     */
    private void  bomexpandconfigChanged(){
        DynamicObject bomexpandconfig = (DynamicObject)this.getModel().getValue("bomexpandconfig");
        if (bomexpandconfig== null) {
            this.getModel().setValue(KEY_BOMTYPES,null);
        } else {
            DynamicObject expandconfig = BusinessDataServiceHelper.loadSingle("mpdm_bomexpandconfig",
                    "number,entryentity,entryentity.bomtype",
                    new QFilter[] {new QFilter("id", "=", bomexpandconfig.getPkValue())});
            DynamicObjectCollection entryentity = expandconfig.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                List<DynamicObject> bomTypeList = new ArrayList<>(16);
                for (DynamicObject entry : entryentity) {
                    if(entry.getDynamicObject("bomtype") != null){
                        bomTypeList.add(entry.getDynamicObject("bomtype"));
                    }
                }
                // The collected BOM types are wrapped as a multi-basedata collection for the
                // bomtypes property of mpdm_transactproduct before being set.
                this.getModel().setValue(KEY_BOMTYPES, MulBaseDataUtils.getMulBaseDataDyColl("mpdm_transactproduct", bomTypeList.toArray(new DynamicObject[0]), "bomtypes", "mpdm_bomtype"));
            } else {
                this.getModel().setValue(KEY_BOMTYPES,null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        Control con =(Control)event.getSource();
        String source =con.getKey();
        if (KEY_TRANSACTIONTYPE.equals(source)) {
            ListShowParameter listShowParameter  = (ListShowParameter)event.getFormShowParameter();
            List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes("pm_om_purorderbill", 970978758402036736L, "pm_billtypeparameter");
            // Both conditions apply, so a business type must be in the helper's id list and also
            // have domain "1"; the filter is added to any filters the F7 list already has.
            QFilter idfilter =  new QFilter("id", "in", bizTypeIds);
            idfilter.and(new QFilter("domain","=","1"));
            listShowParameter.getListFilterParameter().getQFilters().add(idfilter);
        }

    }
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        Object value = this.getModel().getValue(KEY_FEEDTYPE);
        //领料类型是指定BOM类型，只有指定bom类型才需要维护bom类型
        if("A".equals(value)){
            FieldEdit field = (FieldEdit)this.getView().getControl(KEY_BOMTYPES);
            field.setMustInput(true);
        }
    }
}
