package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,BeforeF7SelectListener {

    /**
     * 物料变化
     */
    private void propChangeMaterial(ChangeData cd){
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        Object otransactype = getModel().getValue("transactiontype");
        // Without a transaction type nothing on the row is reset or filled. Both branches below
        // read producedept from the transaction type, so they rely on this return.
        if(otransactype == null){
            return ;
        }
        DynamicObject material = (DynamicObject)newValue;
        DynamicObject oldmaterial = (DynamicObject)oldValue;
        if (material != null) {
            // Dependent fields are cleared only when the material really changes to another
            // record. Picking the same material again keeps version, route, unit, configured code
            // and track number, while everything below still refreshes.
            if (oldmaterial == null || !material.getPkValue().equals(oldmaterial.getPkValue())) {
                getModel().setValue("entryyieldrate", null);
                getModel().setValue("yieldrate", 0, rowIndex);
                getModel().setValue("estscrapqty", 0, rowIndex);
                getModel().setValue("entryestscrapqty",null);
                // 将关联属性值全部清空,版本，路线，计量单位
                getModel().setValue("manuversion", null, rowIndex);
                DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex,
                    new String[] {DomainEnum.PROP.getName()});
                getModel().setValue("unit", null, rowIndex);
                getModel().setValue("configuredcode",null,rowIndex);
                getModel().setValue("tracknumber",null,rowIndex);
            }
            DynamicObject dept = (DynamicObject)getModel().getValue("org");
            long deptId = dept == null ? 0 : (long)dept.getPkValue();
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            getModel().setValue("entrymaterial", material);
            // The variable is reused: first the master object from the manufacturing record, then
            // the full material record for the auxiliary-property lock.
            material = (DynamicObject)mftmaterial.get("masterid");
            getModel().setValue("materielmasterid", material, rowIndex);
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            // 根据物料设置辅助属性锁定
            setAuxpropLock(material);
            getModel().setValue("unit", mftmaterial.get("mftunit"), rowIndex);
            // 生产部门：有父级行时取父级行的，否则取交易类型或物料的生产部门
            Object pid = getModel().getValue("pid",rowIndex);
            // A non-zero pid marks a child row, which copies its production department from the
            // parent row. The parent is matched by id, and its row index is seq − 1 because seq
            // counts from 1 (seq 3 is row 2).
            if(pid != null && Long.parseLong(pid.toString()) != 0){
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
                for (DynamicObject entryObj : entryEntity) {
                    Long id = entryObj.getLong("id");
                    if(pid.equals(id)){
                        Object deparOrg = getModel().getValue("producedept", entryObj.getInt("seq") - 1);
                        getModel().setValue("producedept",deparOrg,rowIndex);
                        break;
                    }
                }
            }else{
                DynamicObject transactiontype = (DynamicObject)getModel().getValue("transactiontype");
                DynamicObject producedept = transactiontype.getDynamicObject("producedept");
                // The transaction type's department is used only if queryProducedeptBoolean
                // accepts it. Otherwise the material's department is tried under the same check,
                // and if neither passes the field is cleared.
                if(producedept != null && queryProducedeptBoolean((Long)producedept.getPkValue())){
                    getModel().setValue("producedept",producedept,rowIndex);
                }else{
                    DynamicObject departmentorg = (DynamicObject)mftmaterial.get("departmentorgid");
                    if(departmentorg != null && queryProducedeptBoolean((Long)departmentorg.getPkValue())){
                        getModel().setValue("producedept",departmentorg,rowIndex);
                    }else{
                        getModel().setValue("producedept",null,rowIndex);
                    }
                }
            }

            // 控制入库数量及上下限
            getModel().setValue("iscontrolqty",mftmaterial.get("isstoragelimit"),rowIndex);
            // The entry-prefixed fields without a row index are single fields mirroring the
            // current row, so they always hold the last row changed.
            getModel().setValue("entryiscontrolqty",mftmaterial.get("isstoragelimit"));
            getModel().setValue("rcvinhighlimit",mftmaterial.get("rcvinhighlimit"),rowIndex);
            getModel().setValue("entryrcvinhighlimit",mftmaterial.get("rcvinhighlimit"));
            getModel().setValue("rcvinlowlimit",mftmaterial.get("rcvinlowlimit"),rowIndex);
            getModel().setValue("entryrcvinlowlimit",mftmaterial.get("rcvinlowlimit"));
            // 汇报规则
            getModel().setValue("isconreportqty",mftmaterial.get("isreportlimit"));
            getModel().setValue("repmaxrate",mftmaterial.get("rpthighlimit"));
            getModel().setValue("repminrate",mftmaterial.get("rptlowlimit"));
            // 设置物料库存信息
            setMaterialInvInfo(rowIndex);
            // 工艺路线
            DynamicObject processroute = getProcessRoute(mftmaterial,dept);
            if(processroute != null){
                DomainIgnoreValSeUtil.setValue(getModel(), "processroute", processroute.getPkValue(), rowIndex,
                    new String[] {DomainEnum.PROP.getName()});
            }
            // 根据展开日期设置版本
            DynamicObject manuversion = (DynamicObject)getModel().getValue("manuversion",rowIndex);
            setECNVersionByExpandDate(rowIndex, mftmaterial.getDynamicObject("masterid"), manuversion);
            // 设置产量比例
            setYieldrateAll(rowIndex);
            // 计算计划完工日期
            calPlanEndTime(rowIndex);
            // 更新是否检验
            DynamicObject qualityorg = (DynamicObject) getModel().getValue("qualityorg", rowIndex);
            // A missing quality organisation is passed to the inspection lookup as id 0.
            long qualityorgId = qualityorg == null ? 0L : (long)qualityorg.getPkValue();
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial,qualityorgId);
            this.getModel().setValue("isinspection",isinspection,rowIndex);
            // Runs last so the current quantity is pushed through the qty handling again after the
            // unit was reset above.
            changeQtyOrUnit("qty", getModel().getValue("qty",rowIndex), rowIndex);
        } else {
            // 清除一些关联数据 产品 关联的产品ID
            getModel().setValue("materielmasterid",null,rowIndex);
            getModel().setValue("bomid",null,rowIndex);
            DynamicObject transactiontype = (DynamicObject)getModel().getValue("transactiontype");
            DynamicObject producedept = transactiontype.getDynamicObject("producedept");
            if(producedept != null && queryProducedeptBoolean((Long)producedept.getPkValue())){
                getModel().setValue("producedept",producedept,rowIndex);
            }else{
                getModel().setValue("producedept",null,rowIndex);
            }
            getModel().setValue("unit", null, rowIndex); // 单位
            // 清空工艺路线
            DomainIgnoreValSeUtil.setValue(getModel(), "processroute", null, rowIndex, new String[] {DomainEnum.PROP.getName()});
            getModel().setValue("entrymaterial", null);
            getModel().setValue("entryauxproperty", null);
            // With no material there is nothing to lock against, so auxiliary-property entry is
            // disabled.
            getView().setEnable(Boolean.FALSE, new String[] {"entryauxproperty"});
            getModel().setValue("entryyieldrate", null);
            getModel().setValue("yieldrate", 0, rowIndex);
            getModel().setValue("estscrapqty", 0, rowIndex);
            getModel().setValue("entryestscrapqty",null);
            // 入库仓库关联数据
            getModel().setValue("entryinwardept", null);
            getModel().setValue("inwardept", null, rowIndex);
            getModel().setValue("entrywarehouse", null);
            getModel().setValue("warehouse", null, rowIndex);
            // 清除检验及汇报规则相关数据
            getModel().setValue("isinspection", null, rowIndex);
            getModel().setValue("isconreportqty", null, rowIndex);
            getModel().setValue("repmaxrate", null, rowIndex);
            getModel().setValue("repminrate", null, rowIndex);

            getModel().setValue("configuredcode",null,rowIndex);
            getModel().setValue("tracknumber",null,rowIndex);
        }
    }

    /**
     * 质量组织变化
     */
    private void propChangeQualityorg(ChangeData cd){
        Object newValue = cd.getNewValue();
        int rowIndex = cd.getRowIndex();
        long qualityorgId = 0L;
        DynamicObject mftmaterial = null;
        Object mftmaterialObj = getModel().getValue("material",rowIndex);
        if(null != mftmaterialObj){
            mftmaterial = (DynamicObject)mftmaterialObj;
        }
        // When the quality organisation is cleared the id stays 0, and the material may be null.
        // Both still go to the inspection lookup, which decides the flag.
        if (newValue != null ) {
            DynamicObject qualityorg = (DynamicObject) newValue;
            qualityorgId =  qualityorg == null ? 0L : (long)qualityorg.getPkValue();
        }
        boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial,qualityorgId);
        this.getModel().setValue("isinspection",isinspection,rowIndex);
    }

    private boolean calHighQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal)this.getModel().getValue("baseqty", index);
        // The percentage comes from the single entry field, not from the row. Both it and baseqty
        // must already be set.
        BigDecimal highlimit = (BigDecimal)this.getModel().getValue("entryrcvinhighlimit");
        DynamicObject baseunit = (DynamicObject)this.getModel().getValue("baseunit", index);
        // Without a base unit there is no precision to round to, so the user gets a tip with the
        // 1-based row number and the method returns false. The maximum fields are left unchanged.
        if (baseunit == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录的基本单位。", "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }

        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);
        // Upper inbound limit is baseqty × (1 + limit/100). The ratio is divided at scale 4 with
        // mode 4 (ROUND_HALF_UP), then rounded to the base unit's precision using its own rounding
        // mode. For example, baseqty 100 with a limit of 5 gives 0.0500, so the maximum is 105.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(highlimit.divide(BigDecimal.valueOf(100L), 4, 4)));
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        this.getModel().setValue("entryinwarmax", extraratioqty);
        this.getModel().setValue("inwarmax", extraratioqty, index);
        flag = true;
        return flag;
    }

    private boolean calLowQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal)this.getModel().getValue("baseqty", index);
        BigDecimal highlimit = (BigDecimal)this.getModel().getValue("entryrcvinlowlimit");
        DynamicObject baseunit = (DynamicObject)this.getModel().getValue("baseunit", index);
        // Same guard as the upper limit; the minimum fields are left unchanged when it returns
        // false.
        if (baseunit == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录的基本单位。", "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }

        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);
        // Lower inbound limit is baseqty × (1 − limit/100), rounded the same way as the upper
        // limit. For example, baseqty 100 with a limit of 5 gives 95.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.subtract(highlimit.divide(BigDecimal.valueOf(100L), 4, 4)));
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        this.getModel().setValue("entryinwarmin", extraratioqty);
        this.getModel().setValue("inwarmin", extraratioqty, index);
        flag = true;
        return flag;
    }
}
