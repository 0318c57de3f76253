/*
 * Validates each imported feature-definition row before it is saved. Every rule that fails adds a
 * message, and the row is cancelled if any rule fails. beforeImportData reads the raw source
 * values and applies type-specific checks on length, precision and auxiliary property. It then
 * calls mappingFieldName, which rewrites the "fieldname" entry of the source map in place,
 * followed by checkFieldName and checkFeatureVRepeat. The messages are joined and attached to the
 * cancelled row.
 */
package kd.bd.mpdm.formplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.constants.FeaturedefinitionConst;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;

public class FeatureDefinitionImportPlugin extends AbstractBillPlugIn {

    /**
     * Whole numbers 1 through 100 with no leading zero: "7" and "100" match, while "0", "07" and
     * "101" do not.
     */
    private static String REGEX_A = "^(?:[1-9][0-9]?|100)$";   //长度范围在(0,100]之间
    /**
     * A single digit or exactly 10: "0", "5" and "10" match, while "05" and "11" do not.
     */
    private static String REGEX_B = "^(?:[0-9]?|10)$";       //精度范围在[0,10]之间的整数

    //关联字段值
    private static final String AUXPROP              = "auxprop";
    /**
     * Internal field keys that mappingFieldName writes back in place of the display names,
     * together with AUXPROP above.
     */
    private static final String ENTRY_QYTY_NUMBERATOR     = "entryqtynumerator";
    private static final String ENTRY_QYTY_DENOMINATOR      = "entryqtydenominator";


    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        boolean checkFail = false;
        StringBuilder msgInfo = new StringBuilder();

        // A missing feature type becomes a value that equals none of "A", "B" or "C", so all
        // type-specific checks are skipped for that row.
        String featureType = sourceData.get("featuretype") == null ? "" : sourceData.get("featuretype").toString();
        Object len = sourceData.get("length");
        Object precision = sourceData.get("precision");
        Object fieldName = sourceData.get("fieldname");
        Object auxProperty = sourceData.get("bd_auxproperty");
        String number = sourceData.get("number") == null ? "" : sourceData.get("number").toString();
        Object featureEntry = sourceData.get("treeentryentity");

        // The checks do not stop at the first failure, so one row can gather several messages. For
        // example, a type "A" row with length "0" and precision "2" reports both problems.
        if ("A".equals(featureType)) {
            if (StringUtils.isBlank(len) || !Pattern.matches(REGEX_A, len.toString())) {
                msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”的特征值类型为字符，长度必须指定且范围在(0,100]之间。", "FeatureDefinitionImportPlugin_0",
                        "bd-mpdm-formplugin"), number));
                checkFail = true;
            }

            if (StringUtils.isNotBlank(precision)) {
                msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”的特征值类型为字符时，只允许导入长度。", "FeatureDefinitionImportPlugin_1",
                        "bd-mpdm-formplugin"), number));
                checkFail = true;
            }
            //特征值类型如果是字符则不允许导入辅助属性
            if (auxProperty != null) {
                msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”的特征值类型为字符时，不允许导入辅助属性。", "FeatureDefinitionImportPlugin_2",
                        "bd-mpdm-formplugin"), number));
                checkFail = true;
            }
        } else if ("B".equals(featureType)) {
            if (StringUtils.isBlank(precision) || !Pattern.matches(REGEX_B, precision.toString())) {
                msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”的特征值类型为数值时，精度必须指定且范围在[0,10]之间的整数。", "FeatureDefinitionImportPlugin_3",
                        "bd-mpdm-formplugin"), number));
                checkFail = true;
            }

            if (StringUtils.isNotBlank(len)) {
                msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”的特征值类型为数值时，只允许导入精度。", "FeatureDefinitionImportPlugin_4",
                        "bd-mpdm-formplugin"), number));
                checkFail = true;
            }
            //特征值类型如果是数值则不允许导入辅助属性
            if (auxProperty != null) {
                msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”的特征值类型为数值时，不允许导入辅助属性。", "FeatureDefinitionImportPlugin_5",
                        "bd-mpdm-formplugin"), number));
                checkFail = true;
            }
        } else if ("C".equals(featureType)) {
            msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”的特征值类型为辅助属性，不允许导入。", "FeatureDefinitionImportPlugin_6",
                    "bd-mpdm-formplugin"), number));
            checkFail = true;
        }

        // A recognised display name is replaced by its internal key in sourceData, so the imported
        // row carries the key. Any other non-blank value makes this call return false.
        if (!mappingFieldName(sourceData)) {
            msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”的关联字段值导入有误，请导入有效数据“辅助属性”或“用量：分子”或“用量：分母”。",
                    "FeatureDefinitionImportPlugin_7",
                    "bd-mpdm-formplugin"), number));
            checkFail = true;
        }


        //如果关联字段不为空，则不允许导入特征值
        if (!checkFieldName(fieldName, featureEntry)) {
            msgInfo.append(String.format(ResManager.loadKDString("特征定义“%1$s”的关联字段值不为空，不允许导入特征值。",
                "FeatureDefinitionImportPlugin_8","bd-mpdm-formplugin"),
                number));
            checkFail = true;
        }

        // At most one duplicate message comes back, because the scan stops at the first repeat.
        String featureValueCheck =  checkFeatureVRepeat(number, featureEntry);
        if(StringUtils.isNotEmpty(featureValueCheck)) {
            msgInfo.append(featureValueCheck);
            checkFail = true;
        }

        // All collected messages go out as a single string at index 0, 0. Turning off the
        // after-import event keeps later import handling from running for the rejected row.
        if (checkFail) {
            List<String> msgs = new ArrayList<>(1);
            msgs.add(msgInfo.toString());
            e.setCancel(true);
            e.setCancelMessages(0, 0, msgs);
            e.setFireAfterImportData(false);
        }

    }

    /**
     * Compares lowercased "entryvalue" strings across the rows. For rows "Red", "blue", "RED", the
     * third row is flagged with its own spelling "RED". Null rows and null values are skipped.
     * Input that is not a JSONArray yields no message.
     */
    private String checkFeatureVRepeat(String number, Object featureEntry) {
        StringBuilder checkFeature = new StringBuilder();
        if (featureEntry instanceof JSONArray) {
            Set<String> uniqueValue = new HashSet<>(4);
            for (int i = 0; i < ((JSONArray) featureEntry).size(); i++) {
                Object featureVRow = ((JSONArray) featureEntry).get(i);
                if (featureVRow != null) {
                    JSONObject featureVRowJO = (JSONObject) featureVRow;
                    String entryValue = featureVRowJO.getString("entryvalue");
                    if (entryValue == null) {
                        continue;
                    }
                    if (uniqueValue.contains(entryValue.toLowerCase())) {
                        checkFeature.append(String.format(ResManager.loadKDString("特征定义“%1$s”的特征值分录的特征值“%2$s”不允许重复（不区分大小写）。",
                                "FeatureDefinitionImportPlugin_9",
                                "bd-mpdm-formplugin"), number, entryValue));
                        // Returns as soon as the first repeat is found, so later duplicates in the
                        // same row are not reported.
                        return checkFeature.toString();
                    } else {
                        uniqueValue.add(entryValue.toLowerCase());
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns true when the field name is blank, is one of the three display names (which are
     * rewritten to keys), or is already one of the three keys. Any other value returns false and
     * leaves the map unchanged.
     */
    private boolean mappingFieldName(Map<String, Object> sourceData) {
        Object fieldName = sourceData.get("fieldname");
        if (StringUtils.isBlank(fieldName)) {
            return true;
        } else {
            if (FeaturedefinitionConst.AUXPROP_NAME.equals(fieldName.toString())) {
                sourceData.put("fieldname", AUXPROP);
            } else if (FeaturedefinitionConst.QTYNUMERATOR_NAME.equals(fieldName.toString())) {
                sourceData.put("fieldname", ENTRY_QYTY_NUMBERATOR);
            } else if (FeaturedefinitionConst.QTYDENOMINATOR_NAME.equals(fieldName.toString())) {
                sourceData.put("fieldname", ENTRY_QYTY_DENOMINATOR);
            } else if (AUXPROP.equals(fieldName) ||
                    ENTRY_QYTY_NUMBERATOR.equals(fieldName) ||
                    ENTRY_QYTY_DENOMINATOR.equals(fieldName)) {
                // 已是正值
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when a non-blank field name comes with a feature-value entry holding at
     * least one row. A non-null entry is cast to JSONArray.
     */
    private boolean checkFieldName(Object fieldName, Object featureEntry) {
        boolean checkResult = true;
        if (StringUtils.isBlank(fieldName) || featureEntry == null) {
            return checkResult;
        }

        JSONArray featureEntrys = (JSONArray) featureEntry;
        if (featureEntrys.size() > 0) {
            checkResult = false;
        }

        return checkResult;
    }
}
