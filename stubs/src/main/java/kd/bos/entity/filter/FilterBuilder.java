// Stand-in for the host platform: builds the text of a filter condition over an entity: each row as
// "<field name> <compare type> <values>", in its brackets, joined by "and" / "or".
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private String filterString = "";

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean isCheckFieldExist) {
        this.type = type;
        this.condition = condition;
    }

    /**
     * Empty in this stub, so the user service is not kept and no data permission is ever applied.
     */
    public void setUserService(UserService userService) {
    }

    /**
     * The stub ignores isNeedDataPermission and builds only display text, not the platform's query
     * filter.
     */
    public void buildFilter(boolean isNeedDataPermission) {
        StringBuilder sb = new StringBuilder();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            DynamicProperty p = row.getFieldName() == null ? null : type.findProperty(row.getFieldName());
            List<String> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(String.valueOf(v.getValue()));
            }
            sb.append(row.getLeftBracket()).append(p == null ? row.getFieldName() : p.getDisplayName().toString())
                    .append(' ').append(row.getCompareType());
            if (!values.isEmpty()) {
                sb.append(' ').append(String.join(",", values));
            }
            sb.append(row.getRightBracket());
            if (i < rows.size() - 1) {
                sb.append("1".equals(row.getLogic()) ? " or " : " and ");
            }
        }
        filterString = sb.toString();
    }

    public String getFilterString() {
        return filterString;
    }
}
