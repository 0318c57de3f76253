/*
 * Hooks the import flow of manufacturing orders. initImportData hands the raw source rows, the
 * model and the options to OrderImportService for preparation. beforeImportData rejects a row when
 * that service returns a validation message. afterImportData fills derived fields on each
 * treeentryentity row: control flags and limits copied from the row's material and, on bills
 * flagged isinitbill, quantities summed from the imported quantity columns.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.OrderImportService;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.mvc.bill.BillModel;

/**
 * 生产订单导入模板
 */
public class MftOrderImportTpl extends AbstractBillPlugIn {

    /**
     * 初始化导入数据
     */
    @Override
    public void initImportData(final InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        Map<String, Object> option = e.getOption();
        // The event source is cast to BillModel, so this hook expects a bill-model import.
        BillModel billModel = (BillModel)e.getSource();
        OrderImportService.initImportDataMethod(sourceDataList, billModel, option);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();// 导入的数据
        
        // The bill's entity name is passed so the validator knows which bill form the row is
        // imported into.
        String billEntityId = this.getModel().getDataEntityType().getName();
        
        String errMessage = OrderImportService.validateBeforeImport(sourceData, billEntityId);
        // An empty message means the row passed; any text cancels the row and shows that text as
        // the reason.
        if (errMessage.length() > 0) {
            e.setCancel(true);
            e.setCancelMessage(errMessage);
            //禁止ImportDataEventArgs事件
            e.setFireAfterImportData(false);
        }
    }
    
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        DynamicObjectCollection orderEntrys = this.getModel().getEntryEntity("treeentryentity");
        // Runs over every order row after import, so the values set here replace whatever the
        // import file held for these fields.
        for (DynamicObject orderEntry : orderEntrys) {

            DynamicObject mftMaterial = orderEntry.getDynamicObject("material");

            // Rows without a material keep their imported control settings.
            if (null != mftMaterial) {
                boolean isstoragelimit = mftMaterial.getBoolean("isstoragelimit");
                Object highlimit = mftMaterial.get("rcvinhighlimit");
                Object lowlimit = mftMaterial.get("rcvinlowlimit");

                // 入库管控
                orderEntry.set("iscontrolqty", isstoragelimit);
                orderEntry.set("rcvinhighlimit", highlimit);
                orderEntry.set("rcvinlowlimit", lowlimit);

                // Only the report-control switch comes from its own material flag, isreportlimit;
                // its limits reuse the stock-in limit fields.
                boolean isreportlimit = mftMaterial.getBoolean("isreportlimit");
                Object rpthighlimit = mftMaterial.get("rcvinhighlimit");
                Object rptlowlimit = mftMaterial.get("rcvinlowlimit");
                // 报工管控, 默认填写入库超收
                orderEntry.set("isconreportqty", isreportlimit);
                orderEntry.set("repmaxrate", rpthighlimit);
                orderEntry.set("repminrate", rptlowlimit);

            }

                DynamicObject orderDataEntity=this.getModel().getDataEntity();
                Boolean isinitbill = orderDataEntity.getBoolean("isinitbill");
                // On bills flagged isinitbill, the done quantities are derived from the imported
                // columns; each sum needs every listed decimal to be present.
                if(isinitbill) {
	                BigDecimal quainwaqty=orderEntry.getBigDecimal("quainwaqty");
	                BigDecimal unquainwaqty=orderEntry.getBigDecimal("unquainwaqty");
	                BigDecimal scrinwaqty=orderEntry.getBigDecimal("scrinwaqty");
	                // Example: 80 qualified, 5 unqualified and 2 scrap stock-in quantities give
	                // stockqty 87.
	                orderEntry.set("stockqty", quainwaqty.add(unquainwaqty).add(scrinwaqty));
	
	                //更新报工提交和入库数量
	                BigDecimal qualifiedqty=orderEntry.getBigDecimal("qualifiedqty");
	                BigDecimal acceptqty=orderEntry.getBigDecimal("acceptqty");
	                BigDecimal workwasteqty=orderEntry.getBigDecimal("workwasteqty");
	                BigDecimal mtlcostqty=orderEntry.getBigDecimal("mtlcostqty");
	                BigDecimal reworkqty=orderEntry.getBigDecimal("reworkqty");
	                BigDecimal repairqty=orderEntry.getBigDecimal("repairqty");
	                //报工数量
	                BigDecimal sumQty=qualifiedqty.add(acceptqty).add(workwasteqty).add(mtlcostqty).add(reworkqty).add(repairqty);
	                orderEntry.set("rptqty", sumQty);//设置报工数量
	                orderEntry.set("reportqty", sumQty);//设置入库数量
	                orderEntry.set("scrapqty", workwasteqty.add(mtlcostqty));//设置报工入库报废数
	                //从BOM取ECN版本
	                if(orderEntry.containsProperty("ecnversion")) {
	                	DynamicObject BOMDyn = orderEntry.getDynamicObject("bomid");
	                	if(BOMDyn != null) {
	                		 DynamicObject ecn = BOMDyn.getDynamicObject("ecn");
	                		 orderEntry.set("ecnversion", ecn);
	                	}
	                }
                }
        }
    }

}
