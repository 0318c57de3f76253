/*
 * Sets up the edit form of a production transaction property record. The transactiontype lookup is
 * limited to business types of domain 9, and stockmaterials defaults to D on new data. After data
 * binding, the drop-down lists of stockmaterials and materialsource are cut down to a few codes,
 * and some of those codes get new labels.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The plugin is its own F7 listener, so the same instance that registers in registerListener
 * receives beforeF7Select.
 */
public class PropTransactProductFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 生产用料默认值
     */
    private static final String STOCKMATERIALS_D = "D";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizType = this.getControl("transactiontype");
        // Without this registration beforeF7Select never fires and the lookup shows every
        // transaction type.
        bizType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        if ("transactiontype".equals(propertyName)) {
            // Clearing first drops any filters added earlier, so the domain 9 filter is the only
            // custom one applied.
            e.getCustomQFilters().clear();
            e.getCustomQFilters().add(new QFilter("domain", "=", "9"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // 生产用料设置默认值
        model.setValue("stockmaterials", STOCKMATERIALS_D);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 调整生产用料下拉项
        setIsShowValue("stockmaterials");
        // 调整材料来源下拉项
        setIsShowValue("materialsource");
    }

    /**
     * 根据字段单独处理
     * @param field 字段
     */
    private void setIsShowValue(String field) {
        // The cast assumes the field is a combo property; its metadata items are the source list
        // that gets filtered.
        ComboProp iDataEntityProperty = (ComboProp) this.getModel().getProperty(field);
        List<ValueMapItem> comboItems = iDataEntityProperty.getComboItems();
        // The 10 is only an initial capacity.
        List<ComboItem> comboItemList = new ArrayList<>(10);
        switch (field) {
            case "stockmaterials":
                alterStockMaterials(comboItems, comboItemList);
                break;
            case "materialsource":
                alterMaterialSource(comboItems, comboItemList);
                break;
            // For any other field the list stays empty and the control is given no options.
            default:
                break;
        }
        ComboEdit comboEdit = this.getControl(field);
        // Only the control's displayed options are replaced; no field value is set here.
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * 材料来源：只保留A、B，A显示为BOM或配方
     * @param comboItems 原数据
     * @param comboItemList 过滤后数据
     */
    private void alterMaterialSource(List<ValueMapItem> comboItems, List<ComboItem> comboItemList) {
        // Source order is kept; items A, B, C come out as A labelled BOM或配方, then B, and C is
        // dropped.
        for (ValueMapItem comboItem : comboItems) {
            String materialSource = comboItem.getValue();
            if ("A".equals(materialSource)) {
                // The label is changed before the ComboItem is built, so the new item carries the
                // new text.
                comboItem.getName().setLocaleValue(ResManager.loadKDString("BOM或配方",
                    "PropTransactProductFormPlugin_1", "bd-mpdm-formplugin", new Object[0]));
                comboItemList.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
            }
            if ("B".equals(materialSource)) {
                comboItemList.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
            }
        }
    }


    /**
     * 生产用料：只保留A、C、D，C显示为不展开BOM或配方
     * @param comboItems 原数据
     * @param comboItemList 过滤后数据
     */
    private void alterStockMaterials(List<ValueMapItem> comboItems, List<ComboItem> comboItemList) {
        // Items A, B, C, D come out as A, C with its new label, and D; B is dropped.
        for (ValueMapItem comboItem : comboItems) {
            String stockMaterials = comboItem.getValue();
            // A and D keep their own names.
            if ("A".equals(stockMaterials) || STOCKMATERIALS_D.equals(stockMaterials)) {
                comboItemList.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
            }
            if ("C".equals(stockMaterials)) {
                comboItem.getName().setLocaleValue(ResManager.loadKDString("不展开BOM或配方",
                    "PropTransactProductFormPlugin_0", "bd-mpdm-formplugin", new Object[0]));
                comboItemList.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
            }
        }
    }
}
