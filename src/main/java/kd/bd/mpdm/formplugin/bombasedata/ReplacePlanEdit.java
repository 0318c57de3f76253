/*
 * Drives the edit form of a product replacement plan, which holds a main-material entry, a
 * replacement-material entry and a step-quantity entry that belongs to the focused replacement
 * row. Form events arrive through propertyChanged, afterAddRow, afterDeleteRow, afterDoOperation,
 * afterBindData, afterCreateNewData, tabSelected and the F7 selection hook. Most of these events
 * end in setAuxptyAndVersionView, which works out per-row auxiliary-property editability and
 * whether the BOM version field is mandatory. The step-quantity panel is filled by updateChildPage
 * from the replacement row that has focus in the grid, and new step rows read the header material
 * it writes. A page-cache flag, isIgnoreChangeListener, lets the code write a value back without
 * running propertyChanged's handlers again.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.enums.BOMEntryQtyTypeEnum;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 产品替代料表单插件
 */
public class ReplacePlanEdit extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener {

    /**
     * 按钮key
     */
    private static final String OPERATEKEY_UNSUBMIT = "unsubmit";
    /**
     * Operation keys checked in afterDoOperation. Unsubmit and unaudit rebuild editability, and
     * previousentry and nextentry refresh the step-quantity panel.
     */
    private static final String OPERATEKEY_UNAUDIT = "unaudit";
    private static final String OPERATEKEY_PREVIOUSENTRY = "previousentry";
    private static final String OPERATEKEY_NEXTENTRY = "nextentry";
    private static final String KEY_MAINENTRY = "mainmaterentry";
    private static final String KEY_REPENTRY = "repmaterentry";
    private static final String KEY_QTYENTRY = "qtyentry";
    private static final String KEY_MATERIAL = "material";
    private static final String KEY_UNIT = "unit";
    private static final String KEY_AUXPTY = "auxpty";
    private static final String KEY_BOMVERSION = "bomversion";
    private static final String KEY_ISREPLACE = "isreplace";
    private static final String KEY_REPMATERIAL = "repmaterial";
    private static final String KEY_REPUNIT = "repunit";
    private static final String KEY_REPAUXPTY = "repauxpty";
    private static final String KEY_REPBOMVERSION = "repbomversion";
    private static final String KEY_ISREP = "isrep";
    private static final String KEY_REPPRIORITY = "reppriority";
    /**
     * Only the material change handlers pass this as operationType. setCell clears a BOM version
     * only when it sees this value, so the editability passes run after delete, bind and
     * operations leave versions alone.
     */
    private static final String KEY_CHANGED="changed";
    /**
     * 表体-组件-毛料-用量类型
     */
    private static final String KEY_REPQTYTYPE = "repqtytype";
    //用量单固定损耗率
    private static final String KEY_REPFIXSCRAP ="repfixscrap";
    private static final String KEY_REPSCRAPRATE ="repscraprate";
    /**
     * 用量entry-阶梯批量开始数量
     */
    private static final String KEY_QTYENTRYBATCHSTARTQTY = "qtyentrybatchstartqty";

    /**
     * 用量entry-阶梯批量截止数量
     */
    private static final String KEY_QTYENTRYBATCHENDQTY = "qtyentrybatchendqty";

    /**
     * 用量entry-阶梯固定数量
     */
    private static final String KEY_QTYENTRYISSTEPFIX = "qtyentryisstepfix";

    /**
     * 用量entry-阶梯用量分子
     */
    private static final String KEY_QTYENTRYQTYNUMERATOR = "qtyentryqtynumerator";

    /**
     * 用量entry-阶梯用量分母
     */
    private static final String KEY_QTYENTRYQTYDENOMINATOR = "qtyentryqtydenominator";

    /**
     * 用量entry-阶梯固定损耗数量
     */
    private static final String KEY_QTYENTRYFIXSCRAP = "qtyentryfixscrap";

    /**
     * 用量entry-阶梯损耗率%
     */
    private static final String KEY_QTYENTRYSCRAPRATE = "qtyentryscraprate";

    /**
     * 用量entry-阶梯关键件标识
     */
    private static final String KEY_QTYENTRYKEY = "qtyentrykey";
    /**
     * Keys of the tab container, the step-quantity tab page and the panel inside it, which is
     * shown or hidden depending on the focused replacement row.
     */
    public static final String TAB_ENTRY = "tab_entry";
    public static final String TABPAGE_QTYENTRY = "tabpage_qtyentry";
    public static final String FLEX_QTYENTRY = "flex_qtyentry";

    public ReplacePlanEdit() {
    }

    @Override
    @SuppressWarnings({ "unchecked", "unused" })
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // qtyTypeChanged sets this flag to "true" while it restores the previous quantity type, so
        // that the restore does not reach the handlers below.
        if("true".equals(getPageCache().get("isIgnoreChangeListener"))){return;}
        String proptyKey = e.getProperty().getName();
        // newObj, oldObj and index come from the first entry of the change set; the material
        // branches below read every entry.
        Object newObj = e.getChangeSet()[0].getNewValue();
        Object oldObj = e.getChangeSet()[0].getOldValue();
        int index = e.getChangeSet()[0].getRowIndex();
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();

        // 物料的变更事件
        if (KEY_MATERIAL.equalsIgnoreCase(proptyKey)) {
            // Each entry of the change set is handled with its own row index, so a change that
            // covers several rows updates unit and editability for every one of them.
            for (int i = 0; i < e.getChangeSet().length; i++) {
                this.change4material(e.getChangeSet()[i].getNewValue(), e.getChangeSet()[i].getRowIndex(),KEY_CHANGED);
            }
        }else if (KEY_REPMATERIAL.equalsIgnoreCase(proptyKey)) {
        	for (int i = 0; i < e.getChangeSet().length; i++) {
        		this.change4repmaterial(e.getChangeSet()[i].getNewValue(), e.getChangeSet()[i].getRowIndex(),KEY_CHANGED);
        	}
        }else if(KEY_ISREPLACE.equalsIgnoreCase(proptyKey)) {
        	// Only the first change-set entry is used for the check box and the quantity type.
        	this.changeIsreplace(newObj, index);
        } else if (KEY_REPQTYTYPE.equalsIgnoreCase(proptyKey)) { // 用量类型
            // The index here is a row of the replacement entry, where repqtytype lives.
            this.qtyTypeChanged(fv, dm, index, (String)newObj, oldObj);
        } 
    }

    /**
     * 物料后置选择的数据改变事件
     * @param newObj
     * @param index
     * @param operationType
     */
    @SuppressWarnings("unused")
    private void change4material(Object newObj, int index,String operationType) {
        // A cleared material arrives as null and fails this test, so clearing the material leaves
        // the unit and editability untouched.
        if (newObj instanceof DynamicObject) {
            DynamicObject materInfo = (DynamicObject)newObj;
            if (null != materInfo) {
                // The unit comes from the material's masterid record. If that record has no
                // baseunit, the current unit stays.
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mater, "baseunit");
                if (baseunit != null) {
                    // 设置主记录基本计量单位
                    this.getModel().setValue(KEY_UNIT, baseunit.get("id"), index);
                }
            }
            // Rebuilds editability for all main rows. With KEY_CHANGED, the version on this row is
            // also cleared, because its choice was filtered by the previous material in
            // beforeF7Select.
            this.setAuxptyAndVersionView(KEY_MAINENTRY, index,operationType);
            //刷新视图
            this.getView().updateView(KEY_MAINENTRY);
        }
    }
    private void change4repmaterial(Object newObj, int index,String operationType) {
        if (newObj instanceof DynamicObject) {
            DynamicObject materInfo = (DynamicObject)newObj;
            if (null != materInfo) {
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mater, "baseunit");
                if (baseunit != null) {
                    // 设置替代记录基本计量单位
                    this.getModel().setValue(KEY_REPUNIT, baseunit.get("id"), index);
                }
                // The scrap rate is read from the material plan for the material's creating
                // organisation. It falls back to zero when no plan or rate is found.
                BigDecimal wastageRate = getWastagerate(materInfo);
                this.getModel().setValue(KEY_REPSCRAPRATE, wastageRate, index);
            }
            this.setAuxptyAndVersionView(KEY_REPENTRY, index,operationType);
            //刷新视图
            this.getView().updateView(KEY_REPENTRY);
        }
    }
    
    /**
     * 勾选某行主料替代时，取消其他行的勾选.
     * @param newObj
     * @param index
     */
    public void changeIsreplace(Object newObj, int index) {
        // Any non-Boolean value, null included, counts as unchecked. Unchecking a row changes no
        // other row.
        Boolean isreplace = newObj instanceof Boolean ? (Boolean) newObj : Boolean.FALSE;

        if (isreplace) {
            IDataModel model = this.getModel();
            DynamicObjectCollection entrys = model.getEntryEntity(KEY_MAINENTRY);
            // With one row there is nothing to clear. With several rows, every row except the
            // checked one is set to false, so the checked row remains the only flagged main row.
            if (!entrys.isEmpty() && entrys.size()>1) {
            	for (int i = 0; i < entrys.size(); i++) {
	                if (i != index){
	                    model.setValue(KEY_ISREPLACE, Boolean.FALSE, i);
	                }
            	}
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] row = e.getRowDataEntities();
        IDataModel dm=this.getModel();
        IFormView fv = this.getView();
        if (null != row && row.length>0) {
            IDataModel model = this.getModel();
            String name = e.getEntryProp().getName();
            int index = row[0].getRowIndex();
            // The first row added to the main entry is flagged as the replaced material by
            // default.
            if(index == 0 && KEY_MAINENTRY.equals(name)){
                model.setValue(KEY_ISREPLACE, true, index);
            }

            if (KEY_REPENTRY.equals(name)) {
                // 替代优先级=上一行优先级+1，最大99
                if (index <= 0) {
                    model.setValue(KEY_REPPRIORITY, 1, index);
                } else {
                    int lastrow = index - 1;
                    Object obj = this.getModel().getValue(KEY_REPPRIORITY, lastrow);
                    if (obj instanceof Integer) {
                        int reppriority = ((Integer) obj).intValue() + 1;
                        if(reppriority >= 99){
                        	reppriority = 99;
                        }
                        model.setValue(KEY_REPPRIORITY, reppriority, index);
                    }
                }

                // Every new replacement row is flagged as a replacement.
                model.setValue(KEY_ISREP, true, index);
            } else if (KEY_QTYENTRY.equals(name)) {
                //策略:
                //新增行的批量开始数量=所有行中批量终止最大数量+零
                //每行的批量终止最大数量值=批量开始数量+一
                //每行的损耗率由当前组件物料-物料规划找到
                //以上,刚刚新增的所有行(减去最原始的行)都是这样计算获得

                //获取所有行
                int qtyEntryRowCount = dm.getEntryRowCount(KEY_QTYENTRY);

                //获取行描述列表
                int rdesSize = row.length;

                //缓存最大的终止数
                BigDecimal maxQtyEntryBatchEndQty=BigDecimal.ZERO;
                //遍历所有行
                for(int qtyRowIndex=0;qtyRowIndex<qtyEntryRowCount;qtyRowIndex++) {
                    //忽略刚刚新增加的行
                    if(qtyRowIndex>=(qtyEntryRowCount-rdesSize)){
                        //不再获取刚刚新增的最大值,下面会统一设置
                        continue;
                    }
                    // The added rows are taken to be the last row.length rows, so only earlier
                    // rows are scanned for the highest end quantity. Missing end quantities count
                    // as zero, so with no earlier rows the first start is zero.
                    BigDecimal qtyEntryBatchEndQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm, KEY_QTYENTRYBATCHENDQTY, qtyRowIndex, BigDecimal.ZERO);
                    if (qtyEntryBatchEndQty.compareTo(maxQtyEntryBatchEndQty) > 0) {
                        maxQtyEntryBatchEndQty = qtyEntryBatchEndQty;
                    }
                }

                //获取组件物料
                DynamicObject materialMft = (DynamicObject)dm.getValue("entrymaterial_qty");

                //遍历刚刚新增的所有行(减去最原始的行)
                for (int i = 0; i < rdesSize; i++) {
                    RowDataEntity rde = row[i];
                    if(rde!=null){
                        DynamicObject rowDO = rde.getDataEntity();
                        int rowIndex = rde.getRowIndex();
                        if(rowDO!=null&&rowIndex>=0){

                            // Values are written between beginInit and endInit on both the model
                            // and the row. The two batch cells are then refreshed in the view
                            // explicitly.
                            dm.beginInit();
                            rowDO.beginInit();

                            //批量开始数量=最大批量缓存+零
                            BigDecimal newQtyEntryBatchStartQty = maxQtyEntryBatchEndQty.add(BigDecimal.ZERO);
                            // Each new row starts where the previous one ends and spans one unit.
                            // Example: the earlier rows end at 5 and 10 and two rows are added, so
                            // the maximum is 10 and the new rows get 10 to 11 and 11 to 12.
                            dm.setValue(KEY_QTYENTRYBATCHSTARTQTY, newQtyEntryBatchStartQty, rowIndex);

                            //批量截止数量=批量开始数量+一
                            BigDecimal newQtyEntryBatchEndQty = newQtyEntryBatchStartQty.add(BigDecimal.ONE);
                            dm.setValue(KEY_QTYENTRYBATCHENDQTY, newQtyEntryBatchEndQty, rowIndex);

                            //获取每行损耗率并设置
                            BigDecimal wastageRate = getWastagerate(materialMft);
                            dm.setValue(KEY_QTYENTRYSCRAPRATE, wastageRate, rowIndex);

                            //下次循环新的最大值就是本行批量截止数量
                            maxQtyEntryBatchEndQty = newQtyEntryBatchEndQty;

                            rowDO.endInit();
                            dm.endInit();

                            fv.updateView(KEY_QTYENTRYBATCHSTARTQTY, rowIndex);
                            fv.updateView(KEY_QTYENTRYBATCHENDQTY, rowIndex);
                        }

                    }
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if(StringUtil.isNotEmpty(name)){
            // Deleting from either entry reruns the editability pass with no operation type, so no
            // version is cleared and the mandatory flag is rebuilt from the remaining rows. Other
            // entry keys are ignored by setAuxptyAndVersionView.
            this.setAuxptyAndVersionView(name, 0,null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // After a successful unsubmit or unaudit, the auxiliary-property state and the version
        // requirement are rebuilt for both entries.
        if ((StringUtils.equals(OPERATEKEY_UNSUBMIT, key)
                || StringUtils.equals(OPERATEKEY_UNAUDIT, key)) && result != null && result.isSuccess()){
            this.setAuxptyAndVersionView(KEY_MAINENTRY, 0, null);
            this.setAuxptyAndVersionView(KEY_REPENTRY, 0, null);
        }
        //1.当前标签页的KEY
        Tab entryTab = this.<Tab>getControl(TAB_ENTRY);
        // A missing tab control gives a null page key, and a missing grid gives focus row -1.
        // Either one leaves the step panel untouched.
        String tabPageKey = entryTab == null ? null : entryTab.getCurrentTab();

        //2.选中组件行的索引
        EntryGrid entryGrid = this.<EntryGrid>getControl(KEY_REPENTRY);
        EntryGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();

        if(TABPAGE_QTYENTRY.equalsIgnoreCase(tabPageKey) && entryRowIndex>=0) {
            String pageFlex = null;
            if (TABPAGE_QTYENTRY.equalsIgnoreCase(tabPageKey)) {
                pageFlex = FLEX_QTYENTRY;
            }

            //替代信息(组件)-上一行/下一行按钮,也刷新界面
            if (key.equalsIgnoreCase(OPERATEKEY_PREVIOUSENTRY)||key.equalsIgnoreCase(OPERATEKEY_NEXTENTRY)) {
               this.updateChildPage(pageFlex, true);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // beforeF7Select narrows the F7 lists of the two BOM version fields and the two material
        // fields. Each control may be absent, so each is checked for null before its listener is
        // added.
        BasedataEdit mainbomVersion = (BasedataEdit)this.getView().getControl(KEY_BOMVERSION);
        BasedataEdit repbomVersion = (BasedataEdit)this.getView().getControl(KEY_REPBOMVERSION);
        if (null != mainbomVersion) {
            mainbomVersion.addBeforeF7SelectListener(this);
        }
        if (null != repbomVersion) {
            repbomVersion.addBeforeF7SelectListener(this);
        }
        BasedataEdit material = (BasedataEdit)this.getView().getControl(KEY_MATERIAL);
        BasedataEdit repmaterial = (BasedataEdit)this.getView().getControl(KEY_REPMATERIAL);
        if (null != material) {
            material.addBeforeF7SelectListener(this);
        }
        if (null != repmaterial) {
            repmaterial.addBeforeF7SelectListener(this);
        }

        //标签页
        Tab tab = (Tab)this.getControl(TAB_ENTRY);
        if(tab != null) {
            // Tab switches go to tabSelected, which fills or hides the step-quantity panel.
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The row of the F7 event decides which entry row's material drives the filter.
        int index = event.getRow();
        String key = event.getProperty().getName();
        if (KEY_BOMVERSION.equals(key)) {
            // 主替代明细
            DynamicObject materInfo = (DynamicObject)this.getModel().getValue(KEY_MATERIAL, index);
            if (null != materInfo) {
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                if(mater!=null) {
                    // Only versions whose material equals the row material's masterid are listed.
                    // With no material, or a material without a masterid, the picker is cancelled,
                    // so a version cannot be picked before a material.
                    QFilter qFilter = new QFilter("material", "=", mater.getPkValue());
                    ListShowParameter fParameter = (ListShowParameter)event.getFormShowParameter();
                    ListFilterParameter filterParameter = fParameter.getListFilterParameter();
                    List<QFilter> qList = filterParameter.getQFilters();
                    qList.add(qFilter);
                }else {
                    event.setCancel(true);
                }
            } else {
                event.setCancel(true);
            }
        }else if (KEY_REPBOMVERSION.equals(key)) {
            // The replacement entry uses the same rule, keyed on its replacement material.
            DynamicObject materInfo = (DynamicObject)this.getModel().getValue(KEY_REPMATERIAL, index);
            if (null != materInfo) {
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                if(mater!=null) {
                    QFilter qFilter = new QFilter("material", "=", mater.getPkValue());
                    ListShowParameter fParameter = (ListShowParameter)event.getFormShowParameter();
                    ListFilterParameter filterParameter = fParameter.getListFilterParameter();
                    List<QFilter> qList = filterParameter.getQFilters();
                    qList.add(qFilter);
                }else {
                    event.setCancel(true);
                }
            } else {
                event.setCancel(true);
            }
        }else if (StringUtils.equalsIgnoreCase(KEY_MATERIAL,key)||StringUtils.equalsIgnoreCase(KEY_REPMATERIAL,key)) {
            ListShowParameter fParameter = (ListShowParameter)event.getFormShowParameter();
            ListFilterParameter filterParameter = fParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Both material pickers hide materials whose materialattr is 10020, the same value
            // that qtyTypeChanged refuses for the step quantity type.
            QFilter qFilterAttr = new QFilter("materialattr", "!=", "10020");
            qList.add(qFilterAttr);
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = (String)this.getModel().getValue("status");
        // Editability for both entries is rebuilt on binding only when status is "A".
        if( "A".equals(status)){
            this.setAuxptyAndVersionView(KEY_MAINENTRY, 0,null);
            this.setAuxptyAndVersionView(KEY_REPENTRY, 0,null);
        }

        this.hindPageTurn();
    }

    /**
     * 隐藏分页按钮
     */
    private void hindPageTurn(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //父页面key
        String parentFormId = formShowParameter.getParentFormId();
        // When the parent form is mpdm_replaceplanreport, the pagepanel control is hidden.
        if("mpdm_replaceplanreport".equals(parentFormId)){
            this.getView().setVisible(false, "pagepanel");
        }
    }

    /**
     * 设置组件辅助属性/产品的可编辑性
     * @param key
     * @param index
     */
    private void setAuxptyAndVersionView(String key, int index, String operationType){
        IDataModel model = this.getModel();
        String entryName;
        String materName;
        String auxptyName;
        String bomVsionName;
        // Maps the entry key to the field names of its material, auxiliary property and BOM
        // version. Any other key returns at once.
        if(StringUtils.equals(key, KEY_MAINENTRY)){
            //主
            entryName = KEY_MAINENTRY;
            materName = KEY_MATERIAL;
            auxptyName = KEY_AUXPTY;
            bomVsionName = KEY_BOMVERSION;
        } else if(StringUtils.equals(key, KEY_REPENTRY)){
            //替代
            entryName = KEY_REPENTRY;
            materName = KEY_REPMATERIAL;
            auxptyName = KEY_REPAUXPTY;
            bomVsionName = KEY_REPBOMVERSION;
        } else {
            return;
        }
        DynamicObjectCollection entrys = model.getEntryEntity(entryName);
        // An empty entry has no rows to require a version for, so the version field is made
        // optional.
        if(null == entrys || entrys.isEmpty()){
            BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(bomVsionName);
            if(null != basedataEdit){
                basedataEdit.setMustInput(false);
            }
            return;
        }
        this.setCell(entrys, materName, bomVsionName, auxptyName, index, operationType);
    }


    /**
     * 用量类型值改变时切换界面对应的页面
     *
     * @param fv
     *            卡片界面
     * @param dm
     *            卡片对应的数据模型
     * @param rowIndex
     *            物料所在的entryentity的行索引
     * @param propertyValueStr
     *            修改后的值
     */
    private void qtyTypeChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyValueStr,Object oldObj) {

        // A negative row index, a missing row or a row without a qtyentry collection ends the
        // handler with no change.
        if(rowIndex < 0) {
            return;
        }

        // 替代信息
        DynamicObject entry = dm.getEntryRowEntity(KEY_REPENTRY, rowIndex);
        if(entry == null) {
            return;
        }
        DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection("qtyentry");
        if(qtyEntryCol == null){
            return;
        }

        // A quantity type needs a replacement material first. Without one, the user is told, and
        // the old type is written back while the ignore flag is set.
        DynamicObject repMaterial = entry.getDynamicObject("repmaterial");
        if (null==repMaterial) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入替代物料编码.",
                    "ReplacePlanEdit_2", "bd-mpdm-formplugin", new Object[0]));
            // The old value is set back through the model while the ignore flag is "true".
            // The flag is then set to "false" whatever it held before.
            this.getPageCache().put("isIgnoreChangeListener","true");
            dm.setValue("repqtytype", oldObj, rowIndex);
            this.getPageCache().put("isIgnoreChangeListener","false");
            return;
        }

        // 用量类型由阶梯改为非阶梯，清除阶梯明细
        if (!BOMEntryQtyTypeEnum.STEP.value.equalsIgnoreCase(propertyValueStr)) {
            // Any type other than step removes every step row of this replacement row, and the
            // step grid is then redrawn.
            qtyEntryCol.clear();

            // 刷新视图
            fv.updateView("qtyentry");
        } else {
            // 虚拟件物料不可设为阶梯用量
            if("10020".equalsIgnoreCase(repMaterial.getString("materialattr"))){
                this.getView().showTipNotification(ResManager.loadKDString("虚拟件物料不可设为阶梯用量。",
                        "ReplacePlanEdit_3", "bd-mpdm-formplugin", new Object[0]));
                this.getPageCache().put("isIgnoreChangeListener","true");
                dm.setValue("repqtytype", oldObj, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener","false");
                return;
            }
        }
    }

    /**
     * 根据表体的集合设置组件辅助属性/产品的可编辑性
     * @param entrys
     * @param materName
     * @param auxptyName
     * @param index
     */
    private void setCell(DynamicObjectCollection entrys, String materName, String bomVsionName, String auxptyName, int index, String operationType){
        // Both flags start true and only turn false, so the version field is mandatory only when
        // every row has a material and every such material enables material versions. Example:
        // rows A (versions on) and B (versions off) make it optional. A row without a material
        // also makes it optional.
        Boolean bomVsionFlag = Boolean.TRUE;
        Boolean mateFlag = Boolean.TRUE;
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject materInfo = (DynamicObject)this.getModel().getValue(materName, i);
            DynamicObject mate = materInfo == null ? null : materInfo.getDynamicObject("masterid");
            if(mate != null){
                // Rows whose master does not use auxiliary properties are locked and their
                // auxiliary value is cleared, so no value outlives a change to such a material.
                if(mate.getBoolean("isuseauxpty")){
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{auxptyName});
                }else{
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{auxptyName});
                    this.getModel().setValue(auxptyName, null, i);
                }

                if(!mate.getBoolean("isenablematerialversion")){
                    bomVsionFlag = Boolean.FALSE;
                }

                // The version cleared is the one on the edited row index, not on row i. It is
                // cleared as long as at least one row has a material.
                if(KEY_CHANGED.equals(operationType)){
                    this.getModel().setValue(bomVsionName, null, index);
                }
            }else{
                mateFlag = Boolean.FALSE;
            }
        }
        // The mandatory flag is set on the column control, so it covers the whole entry rather
        // than single rows.
        BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl(bomVsionName);
        if(null != basedataEdit){
            if(bomVsionFlag && mateFlag){
                basedataEdit.setMustInput(true);
            }else{
                basedataEdit.setMustInput(false);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object object = e.getSource();
        // Every existing main row is flagged as replaced, and every replacement row is flagged as
        // a replacement.
        if(null != object){
            IDataModel model = this.getModel();

            DynamicObjectCollection mianEntrys = model.getEntryEntity(KEY_MAINENTRY);
            if(!mianEntrys.isEmpty() && mianEntrys.size()>0){
                for (int i = 0; i < mianEntrys.size(); i++) {
                    model.setValue(KEY_ISREPLACE, true, i);
                }
            }

            DynamicObjectCollection repEntrys = model.getEntryEntity(KEY_REPENTRY);
            if(!repEntrys.isEmpty() && repEntrys.size()>0){
                for (int i = 0; i < repEntrys.size(); i++) {
                    model.setValue(KEY_ISREP, true, i);
                }
            }
        }
        // The organisation default runs even when the event has no source.
        this.setDefualtCreateOrg();
    }

    /**
     * 设置主页面-创建组织-从列表引过来设置默认值.
     */
    private void setDefualtCreateOrg() {
        IDataModel model = this.getModel();
        Object createorg = model.getValue("createorg");
        // An organisation already on the record is kept. Otherwise the custom parameter org is
        // used when present.
        if(null == createorg){
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object org = customParams.get("org");
            if(null != org){
                model.setValue("createorg", org);
            }
        }
    }

    /**
     * 切换标签页
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        if(event == null) {
            return;
        }
        IFormView fv = this.getView();

        //1.当前标签页的KEY
        String tabPageKey = event.getTabKey();
        if(DynamicObjDataUtil.isEmptyString(tabPageKey)) {
            return;
        }

        //2.选中组件行的索引
        EntryGrid entryGrid = this.<EntryGrid>getControl(KEY_REPENTRY);
        EntryGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        // Focus row -1 means that no replacement row is selected or that the grid control is
        // missing.
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();

        // Only the step-quantity tab has logic here. Other tabs return without change.
        if(tabPageKey.equalsIgnoreCase(TABPAGE_QTYENTRY)){ //阶梯用量
            //处理行索引无效的情况
            if(entryRowIndex < 0){
                // Without a focused replacement row, the step panel is hidden and the user is
                // asked to pick a row.
                fv.setVisible(Boolean.FALSE, FLEX_QTYENTRY);
                fv.showTipNotification(ResManager.loadKDString("请选择一行组件。",
                        "ReplacePlanEdit_1", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            //否则显示阶梯用量区域
            fv.setVisible(Boolean.TRUE, FLEX_QTYENTRY);

           //更新阶梯用量界面
            String pageFlex = null;
            if(tabPageKey.equalsIgnoreCase(TABPAGE_QTYENTRY)) { //阶梯用量
                pageFlex = FLEX_QTYENTRY;
            }

            // Fills the panel from the focused row. The panel is hidden again if that row's
            // quantity type is not step.
            this.updateChildPage(pageFlex, true);
        }
    }

    /**
     * 更新子页面
     *
     * @param refreshChildPage
     *            需要刷新的子标签页的key
     * @param isUpdateSubEntry
     *            是否根据主标签页的选中行刷新子标签页的单据体的值
     */
    private void updateChildPage(String refreshChildPage, boolean isUpdateSubEntry){

        //基本变量定义
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        IPageCache pc = this.getPageCache();

        if(pc == null) {
            return;
        }
        //2.选中组件行的索引
        EntryGrid entryGrid = this.<EntryGrid>getControl(KEY_REPENTRY);
        EntryGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();
        // The step panel always describes exactly one row: the focused replacement row.
        if(entryRowIndex < 0) {
            return;
        }
        DynamicObject entryDO = dm.getEntryRowEntity(KEY_REPENTRY,entryRowIndex);
        if (entryDO == null)
            return;

        //4.涉及组件的属性
        String entryQtyType = DynamicObjDataUtil.getDynamicObjectStringData(entryDO, "repqtytype"); // 替代物料的用量类型


        // Only the step-quantity panel key is handled. Any other key does nothing.
        if(FLEX_QTYENTRY.equalsIgnoreCase(refreshChildPage)) { // 更新阶梯用量界面
            //1.表体-用量-用量类型=非阶梯,阶梯用量界面不显示
            if(!BOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)){
                // The tip counts rows from one, so focus row 0 reads as row 1, and the panel is
                // hidden.
                fv.showTipNotification(String.format(ResManager.loadKDString("第%1$s行组件的“用量类型”≠阶梯，不能设置阶梯用量。",
                        "ReplacePlanEdit_0", "bd-mpdm-formplugin", new Object[0]), entryRowIndex+1));


                fv.setVisible(Boolean.FALSE, FLEX_QTYENTRY);
                return;
            }else{
                fv.setVisible(Boolean.TRUE, FLEX_QTYENTRY);
            }

            //2.更新阶梯用量显示
            //// 2.1.更新行
            dm.setValue("entryseq_qty", entryRowIndex + 1);

            // 2.2.更新替代物料信息
            DynamicObject entryMFTInfoDO =  DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, KEY_REPMATERIAL);
            // The header fields get the row number counted from one plus the keys of the material
            // and the unit. A missing key, or one not above zero, writes null. Keys are parsed
            // from their text as long values. Example: focus row 2 with material key 1001 sets
            // entryseq_qty to 3 and entrymaterial_qty to 1001.
            Object entryMFTInfoPKObj = entryMFTInfoDO == null ? null : entryMFTInfoDO.getPkValue();
            Long entryMFTInfoPK = entryMFTInfoPKObj == null ? 0L : Long.parseLong(entryMFTInfoPKObj.toString());
            dm.setValue("entrymaterial_qty", entryMFTInfoPK > 0L ? entryMFTInfoPK : null);

            // 2.3.替代单位
            DynamicObject entryMFTUnitDO =  DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, KEY_REPUNIT);
            Object entryMFTUnitPKObj = entryMFTUnitDO == null ? null : entryMFTUnitDO.getPkValue();
            Long entryMFTUnitPK = entryMFTUnitPKObj == null ? 0L : Long.parseLong(entryMFTUnitPKObj.toString());
            // The unit is copied the same way as the material, so the header shows the replacement
            // unit of the focused row.
            dm.setValue("entryunit_qty", entryMFTUnitPK > 0L ? entryMFTUnitPK : null);

            //2.4.用量明细-新增的要刷新
            fv.updateView("qtyentry");
        }
    }

    private BigDecimal getWastagerate( DynamicObject materialMft) {
    	// Looks up one material plan through the helper's cached query. It filters on the
    	// material's masterid key and on the mpdm_materialplan base-data filter for the material's
    	// createorg. A non-null material must therefore carry both masterid and createorg.
    	BigDecimal wastagerate = null;
        if (materialMft != null) {
            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("masterid", "=", materialMft.getDynamicObject("masterid").getPkValue());
            filters[1] = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan",
            		(Long) materialMft.getDynamicObject("createorg").getPkValue());
            DynamicObject materialplanDO = MaterialPlanQueryHelper.getSingleDataCacheByQFilter(filters);
            if(materialplanDO!= null && materialplanDO.getBigDecimal("wastagerate") != null) {
            	wastagerate = materialplanDO.getBigDecimal("wastagerate");
            }
        }
        // No material, no plan, or a plan without a rate all give zero, so callers always write a
        // non-null rate.
        if(wastagerate == null) {
        	wastagerate = BigDecimal.ZERO;
        }
        return wastagerate;
    }
}
