/*
 * Edit form for a replace-BOM configuration. Toggling "iscalculate" enables or disables
 * "isreduction" and clears it when calculation is switched off; afterBindData applies the same
 * enable rule when the form loads. Clicking the filter-rule control opens the "mpdm_datacondition"
 * modal with the stored JSON filter, the entity number "pdm_mftbom" and the bill status. When the
 * modal closes, the callback stores the returned JSON in the value field and a readable text in
 * "filterrule". convertFilterCondition builds that text one row at a time. It joins rows with a
 * localized "and" or "or" and renders formula rows token by token with display names.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

/**
 * 替换bom配置编辑界面
 */
public class ReplaceBomConfigEditPlugin extends AbstractFormPlugin {
	

	/**过滤规则*/
	public static final String FIELD_FILTERRULE = "filterrule";

	/**过滤规则值，用于显示的过滤规则，json格式*/
    public static final String FIELD_FILTERRULEVALUE = "filterrulevalue_tag";

	/**
	 * 属性变更事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// When the page cache holds "true" under this key, every property change is ignored here.
		if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		
		String proptyKey = e.getProperty().getName();
		// Reads only the first entry of the change set.
		Object newObj = e.getChangeSet()[0].getNewValue();

		IFormView fv = this.getView();
		IDataModel dm = this.getModel();

		
		if("iscalculate".equalsIgnoreCase(proptyKey)) {
			// The new value is cast to Boolean. Clearing "isreduction" when calculation is turned
			// off means a disabled field never keeps the value true.
			fv.setEnable((Boolean) newObj, "isreduction");
			if(!((Boolean) newObj)) {
				dm.setValue("isreduction",false);
			}
		}
	}

	
	/**
     * 数据加载完成事件
     */
	@Override
	public void afterBindData(EventObject e) {
	    super.afterBindData(e);
		// Reads "iscalculate" so that, on load, "isreduction" is editable only when calculation is
		// on, matching propertyChanged.
		boolean isreduction = (boolean) getModel().getValue("iscalculate");
		getView().setEnable(isreduction, "isreduction");
	}
	
	@Override
	public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { FIELD_FILTERRULE });
    }

    @Override
    public void click(EventObject event) {
        super.click(event);
        if (event == null) {
            return;
        }
        // 当前点击的控件
        Object srcObj = event.getSource();
        // A source that is not a Control yields a null key, and the blank check below then ends
        // the handler.
        Control srcC = srcObj instanceof Control ? (Control) srcObj : null;
        String srcKey = srcC == null ? null : srcC.getKey();
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        if (StringUtils.isBlank(srcKey)) {
            return;
        }

      	// 按钮过滤规则触发
        if (FIELD_FILTERRULE.equalsIgnoreCase(srcKey)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("mpdm_datacondition");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "conditiondatacallback" routes the modal's close to the matching
            // branch in closedCallBack.
            fsp.setCloseCallBack(new CloseCallBack(this, "conditiondatacallback"));
            // Passed to the condition form as custom parameters: the current JSON filter (which
            // can be null), the entity number, the bill status and a fixed row index of 0.
            Map<String, Object> params = new HashMap<String, Object>(16);
            String status = (String) this.getModel().getValue("status");
            Object filterds = this.getModel().getValue(FIELD_FILTERRULEVALUE);
            params.put("filter", filterds);
            params.put("number", "pdm_mftbom");  //实体
            params.put("status", status); //单据状态
            params.put("row", 0);
            fsp.setCustomParams(params);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("conditiondatacallback".equals(event.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            // A null return leaves both fields unchanged.
            if (data != null) {
                String filter = (String) data.get("filter");
                String number = (String) data.get("number");
                // translateJsonString returns null for a blank filter or number; in that case
                // "filterrule" is set to null while the value field still receives the returned
                // filter.
                String filterDesc = translateJsonString(filter, number);
                this.getModel().setValue("filterrule", filterDesc);
                this.getModel().setValue(FIELD_FILTERRULEVALUE, filter);
            }
        }
    }

    /**
     * 转换json条件为文本
     * 
     * @param filters json格式的过滤条件
     * @param number 实体标识
     * @return 过滤条件文本，参数为空时返回null
     */
    protected String translateJsonString(String filters, String number) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(filters)) {
            return null;
        }
        if (kd.bos.dataentity.utils.StringUtils.isBlank(number)) {
            return null;
        }

        // Deserializes the JSON into a FilterCondition and resolves the entity metadata by number,
        // which gives display names to the conversion.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filters, FilterCondition.class);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);

        String filterStr = convertFilterCondition(filterCondition, mainType);

        FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);

        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        
        return filterStr;
    }

    /**
     * 获取对应的语义过滤条件
     * 
     * @param filterCondition 过滤条件
     * @param mainType 实体类型
     * @return 过滤条件文本
     */
    protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {
        // Converts one row at a time. Each row's brackets are cleared so its own output has none,
        // the original brackets are placed around that output, and they are restored on the row at
        // the end of each pass.
        List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
        Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
        StringBuilder filterStr = new StringBuilder();
        List<SimpleFilterRow> filterRow = new ArrayList<>(16);
        // fc and filterRow are reused for every non-formula row; each holds just the current row
        // while its FilterBuilder runs and is cleared afterwards.
        FilterCondition fc = new FilterCondition();
        // row counts from 1 and is compared with size so that no joining word follows the last
        // row. For rows A (logic "1") and B, the result is A's text, the localized "or", then B's
        // text.
        int row = 1;
        int size = simpleFilterRows.size();
        while (simpleFilterRowIterator.hasNext()) {
            SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
            String leftBracket = simpleFilterRow.getLeftBracket();
            String rightBracket = simpleFilterRow.getRightBracket();
            simpleFilterRow.setLeftBracket("");
            simpleFilterRow.setRightBracket("");
            String logicDesc = "";
            String logic = simpleFilterRow.getLogic();
            // Logic "1" gives the "or" word; any other value, including null, gives "and".
            if ("1".equals(logic)) {
                logicDesc = ResManager.loadKDString("或者", "ReplaceBomConfigEditPlugin_1", "bd-mpdm-formplugin",
                    new Object[0]);
            } else {
                logicDesc = ResManager.loadKDString("并且", "ReplaceBomConfigEditPlugin_2", "bd-mpdm-formplugin",
                    new Object[0]);
            }
            String fieldName = simpleFilterRow.getFieldName();
            List<FilterValue> filterValues = simpleFilterRow.getValue();
            UserService userService = new UserService();
            // The formula branch runs only when the field name ends in "_mmc_formula" and at least
            // one filter value exists; every other row goes through FilterBuilder.
            if (!(!fieldName.endsWith("_mmc_formula") || filterValues == null || filterValues.isEmpty())) {
                /**
                 * 特殊处理计算公式过滤条件: 直接取计算公式内容，转换成用户语义
                 */
                String value = filterValues.get(0).getValue() == null ? "" : (String) filterValues.get(0).getValue();
                /**
                 * 过滤条件计算公式值如果包含@this, 替换为字段名
                 */
                fieldName = fieldName.replaceAll("_mmc_formula", "");
                // Only the quoted form "@this" is replaced, by the field name without its suffix.
                // For example, field "qty_mmc_formula" with value "@this" > 5 (quotes around
                // @this) becomes qty > 5.
                if (value.contains("@this"))
                    value = value.replaceAll("\"@this\"", fieldName);
                /**
                 * 过滤空格
                 */
                value = value.replaceAll("\\s+", " ");

                // 在表达式前加上 字段名称 + 公式 + 空格
                value =
                    fieldName.concat(" ").concat(ResManager.loadKDString("计算公式",
                        "ReplaceBomConfigEditPlugin_3", "bd-mpdm-formplugin", new Object[0])).concat(" ").concat(value);
                // At this point the value is the field name, the localized formula word and the
                // formula with whitespace collapsed, all joined by single spaces, so the split
                // below gives one token per word.
                filterStr.append(leftBracket);
                if (value.length() > 0) {
                    // A token that names an entity property with a display name is replaced by
                    // that name; operators, numbers and other words are copied unchanged, each
                    // followed by a space.
                    String[] tokens = value.split(" ");
                    DynamicProperty dynamicProperty;
                    for (String token : tokens) {
                        dynamicProperty = mainType.getProperty(token);
                        if (!(dynamicProperty == null || dynamicProperty.getDisplayName() == null)) {
                            String displayName = dynamicProperty.getDisplayName().toString();
                            filterStr.append(displayName).append(' ');
                        } else {
                            filterStr.append(token).append(' ');
                        }
                    }
                }
                if (size == row) {
                    filterStr.append(rightBracket).append(' ');
                } else {
                    filterStr.append(rightBracket).append(logicDesc).append(' ');
                }
                /**
                 * 比较类型设为37，字段名去掉公式后缀，并清空过滤值
                 */
                simpleFilterRow.setCompareType("37");
                // The row object is changed in place, so the caller's FilterCondition ends up with
                // the suffix-free field name, compare type "37" and an empty value list.
                simpleFilterRow.setFieldName(fieldName);
                simpleFilterRow.setValue(new ArrayList<>(0));
            } else {
                filterRow.add(simpleFilterRow);
                fc.setFilterRow(filterRow);
                FilterBuilder fb = new FilterBuilder(mainType, fc, false);
                fb.setUserService(userService);
                fb.buildFilter(false);
                filterRow.clear();
                if (size == row) {
                    // The FilterBuilder text is trimmed before the original brackets and the
                    // joining word are added around and after it.
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(' ');
                } else {
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(logicDesc)
                        .append(' ');
                }
            }
            // Restores the brackets in both branches, so the caller's rows still have them after
            // conversion.
            simpleFilterRow.setLeftBracket(leftBracket);
            simpleFilterRow.setRightBracket(rightBracket);
            row++;
        }
        // The returned text always ends with a space when at least one row was converted.
        return filterStr.toString();
    }

}
