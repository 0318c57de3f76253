/*
 * Decides, before a form opens, which license applies to it and cancels the opening when that
 * license is missing. A static table maps each license key to the form ids it covers. preOpenForm
 * resolves the target form id, finds its key in that table, and sends the two feature-group keys
 * to the group license check and every other key to the per-application check. Both checks only
 * write to the event args, setting the cancel flag, the message and a replacement form parameter.
 */
package kd.bd.mpdm.formplugin.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseCheckPlugin extends AbstractListPlugin {
    /**
     * Filled once in the static block and only read afterwards; keys are license keys and values
     * the form ids they guard. The lists share no form id, so each form id resolves to at most one
     * key.
     */
    private static Map<String, List<String>> licenseCheckForms = new HashMap<>(4);
    static {
        // 工程变更评估
        List<String> proMMCECEFormIds = new ArrayList<>(16);
        proMMCECEFormIds.add("pdm_initdata");// 基础数据初始化
        proMMCECEFormIds.add("pdm_ecoeffectorderbill");// 工程变更
        proMMCECEFormIds.add("pdm_planprogram_eco");// 变更计划/方案
        proMMCECEFormIds.add("pdm_ecocal_log");
        proMMCECEFormIds.add("pdm_eco_changeplatform");// BOM变更
        proMMCECEFormIds.add("pdm_ecochangelog");
        proMMCECEFormIds.add("pdm_ecoestimate_exec");// 变更执行监控
        proMMCECEFormIds.add("pdm_ecoeffectrange_result");// 变更影响范围结果
        proMMCECEFormIds.add("pdm_ecoestimate_result");// 变更评估结果报告
        proMMCECEFormIds.add("pdm_ecorequirefilter");// 变更需求过滤
        licenseCheckForms.put("PRO_MMC_ECE", proMMCECEFormIds);

        // The "prop" key guards a single form and goes through the same per-application check as
        // "pdm".
        List<String> propFormIDs = new ArrayList<>(1);
        propFormIDs.add("fmm_programe");
        licenseCheckForms.put("prop", propFormIDs);

        // 产品选配
        List<String> proMMCPCFormIDs = new ArrayList<>(1);
        proMMCPCFormIDs.add("pdm_productconfig");// 产品选配视图
        proMMCPCFormIDs.add("pdm_productconfigure");// 产品配置模型
        proMMCPCFormIDs.add("mpdm_configmatrix");// 配置矩阵
        proMMCPCFormIDs.add("mpdm_featuretype");// 配置特征类别
        proMMCPCFormIDs.add("pdm_featuredefinition");// 配置特征定义
        proMMCPCFormIDs.add("pdm_chararule");// 配置规则
        proMMCPCFormIDs.add("pdm_proconfigscheme");// 产品配置方案
        proMMCPCFormIDs.add("pdm_simulamatch");
        proMMCPCFormIDs.add("pdm_chararule_rpt");
        proMMCPCFormIDs.add("pdm_featuretype_rpt");
        licenseCheckForms.put("PRO_MMC_PC", proMMCPCFormIDs);

        List<String> pdmFormIDs = new ArrayList<>(1);
        pdmFormIDs.add("mpdm_replaceplanreport");// 替代方案报告
        pdmFormIDs.add("pdm_bomcomparerpt");// BOM比较
        pdmFormIDs.add("pdm_bomforwardsearch");// BOM正查
        pdmFormIDs.add("pdm_batchbomforwardsearch");// 批量BOM正查
        pdmFormIDs.add("pdm_batchbombacksearch");// 批量BOM反查
        pdmFormIDs.add("pdm_batchmftbom");// 批量制造BOM
        pdmFormIDs.add("pdm_bombacksearch");// BOM反查
        pdmFormIDs.add("pdm_mftbom");// 制造BOM
        pdmFormIDs.add("pdm_route");// 工艺路线
        licenseCheckForms.put("pdm", pdmFormIDs);

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //校验能打开的表单的权限
        String formId = "";
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // For a list, the bill form id behind the list is used, so a list and its bill resolve to
        // the same license key.
        if(formShowParameter instanceof ListShowParameter){
            formId = ((ListShowParameter) formShowParameter).getBillFormId();
        }else {
            formId =  e.getFormShowParameter().getFormId();
        }

        // Forms found in no list keep this default: an unlisted id is checked under "pdm", while
        // "pdm_chararule" is found under "PRO_MMC_PC" and the loop stops there.
        String licenseType = "pdm";//默认检查pdm的权限
        for (Map.Entry<String, List<String>> typeToForms : licenseCheckForms.entrySet()) {
            String typeKey = typeToForms.getKey();
            List<String> checkFormIDs = typeToForms.getValue();

            if(checkFormIDs.contains(formId)){
                licenseType = typeKey;
                break;
            }
        }

        // Only the two feature-group keys use the group check; "prop", "pdm" and any other value
        // fall through to the application check.
        switch (licenseType){
            case "PRO_MMC_ECE":// 工程变更评估
            case "PRO_MMC_PC":// 产品选配
                ckeckPropMMCEceLisence(e, licenseType, formId);
                break;
            case "prop":
            case "pdm":
            default:
                ckeckPdmLisence(e, licenseType, formId);
        }
    }

    /**
     * 功能：按应用检查许可权限<br>
     */
    private void ckeckPdmLisence(PreOpenFormEventArgs e, String bizAppId,String formId){
        // The application id and form id go to the base data license helper; on a failed result
        // the opening is cancelled with the helper's message and the form parameter it supplies.
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense(bizAppId, formId);
        if(!lr.getHasLicense()){
            e.setCancel(true);
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
        }
    }

    /**
     * 功能：按特性分组检查许可权限<br>
     */
    private void ckeckPropMMCEceLisence(PreOpenFormEventArgs e, String groupNumber,String formId) {
        // The group number itself is the license key, so every form listed under the same group
        // shares one result.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
        if(!checkResult.getHasLicense()){
            // The opening is cancelled whenever the license is absent, but a message and
            // replacement form are set only when the service returned non-empty text.
            e.setCancel(!checkResult.getHasLicense());
            String msg = checkResult.getMsg();
            if(StringUtils.isNotEmpty(msg)){
                String resMsg = transfMessage(msg,groupNumber,checkResult);
                e.setCancelMessage(resMsg);
                e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
            }
        }
    }

    /**
     * 功能：替换异常信息<br>
     */
    private String transfMessage(String msg, String groupNumber, LicenseCheckResult checkResult) {
        // Only messages that contain the raw group key are rewritten; the rewritten text is also
        // stored back into checkResult, and any other message is returned unchanged.
        if(msg.contains(groupNumber)){
            String resMsg = "";
            switch (groupNumber){
                case "PRO_MMC_ECE":
                    // For example, a message containing "PRO_MMC_ECE" gets that key replaced by
                    // the localized engineering change evaluation label from resource
                    // LicenseCheckPlugin_0.
                    resMsg = msg.replace("PRO_MMC_ECE", ResManager.loadKDString("工程变更评估", "LicenseCheckPlugin_0",
                        "bd-mpdm-formplugin", new Object[0]));
                    break;
                case "PRO_MMC_PC":
                    resMsg = msg.replace("PRO_MMC_PC", ResManager.loadKDString("产品选配", "LicenseCheckPlugin_1",
                        "bd-mpdm-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
            checkResult.setMsg(resMsg);
            return resMsg;
        }else {
            return msg;
        }
    }
}
