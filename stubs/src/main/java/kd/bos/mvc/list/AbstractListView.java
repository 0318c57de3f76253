// Stand-in for the host platform: a list view. Its rows are the store's records of the bill form
// (one per entry row when the metadata's listFields name entry fields), under the show parameter's
// filters, a picker's filters and the list plug-ins' setFilter.
package kd.bos.mvc.list;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Imitates the platform's list view over the in-memory store. queryRows gathers filters from the
 * show parameter, a picker, the bill list control, the filter panel (copied per call) and the list
 * plug-ins' setFilter. It then either copies whole matching records or queries flat entry rows
 * tagged with entryid and entrykey. bindData has the list plug-ins shape the columns, the data
 * provider and the filter-panel columns, and a useorg.id default value runs filter. Row indexes or
 * pks become ListSelectedRow values for selection, picking, hyperlinks and built-in operations,
 * and showBill lets plug-ins change the BillShowParameter first. listFields reads columns once
 * bindData has set them, so plug-in column changes then decide what queryRows and export read.
 */
public class AbstractListView extends FormView implements IListView {
    private final List<QFilter> pickerFilters = new ArrayList<>();
    /** For a picker (F7): the form, field and row that the picked record goes to. */
    private FormView pickerOwner;
    private ListDataProvider provider;
    private String pickerField;
    /** The filter panel's common columns: the metadata's filterColumns ("field" or "field=default"). */
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private int pickerRow;
    /** The conditions the user set in the filter panel (the console's filter). */
    private final List<QFilter> panelFilters = new ArrayList<>();
    /** The columns, once built (the metadata's, then those the list plug-ins add). */
    private List<ListColumn> columns;

    /** The items of every list's toolbar (toolbarap), from the list template. */
    public static final String[] LIST_TOOLBAR = {"tblnew", "tbldel", "tblrefresh", "tblclose"};

    public AbstractListView(ListShowParameter param, FormMeta meta, FormView parent) {
        super(param, meta, parent, meta.listPlugins);
        Toolbar toolbar = getControl("toolbarap");
        listPlugins(toolbar::addItemClickListener);
    }

    /**
     * Adds a condition to the filter panel (null clears it) and clicks its search: the list plug-ins hear
     * filterContainerSearchClick with the panel's conditions. The panel's create org (createorg =) is the page
     * cache's "createOrg".
     */
    public void filter(QFilter filter) {
        if (filter == null) {
            panelFilters.clear();
        } else {
            panelFilters.add(filter);
            if ("createorg".equalsIgnoreCase(filter.getProperty()) && "=".equals(filter.getCP())) {
                getPageCache().put("createOrg", String.valueOf(filter.getValue()));
            }
        }
        List<Map<String, List<Object>>> conditions = new ArrayList<>();
        for (QFilter f : panelFilters) {
            Map<String, List<Object>> condition = new LinkedHashMap<>();
            condition.put("FieldName", new ArrayList<>(List.of(f.getProperty())));
            condition.put("Compare", new ArrayList<>(List.of(f.getCP())));
            condition.put("Value", new ArrayList<>(f.getValue() instanceof java.util.Collection ? (java.util.Collection<?>) f.getValue() : List.of(String.valueOf(f.getValue()))));
            conditions.add(condition);
        }
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        values.put("customfilter", conditions);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, new SearchClickEvent(getControl("filtercontainerap"), values));
        listPlugins(p -> p.filterContainerSearchClick(args));
    }

    /** A list's model is that of the list form (bos_list), not the bill's. */
    @Override
    protected MainEntityType modelType() {
        return FormMeta.orBare(param.getFormId()).getType();
    }

    public void setPicker(FormView owner, String field, int row, List<QFilter> filters) {
        pickerOwner = owner;
        pickerField = field;
        pickerRow = row;
        pickerFilters.addAll(filters);
    }

    private void listPlugins(Consumer<AbstractListPlugin> event) {
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> event.accept((AbstractListPlugin) p));
    }

    @Override
    public String getBillFormId() {
        return meta.id;
    }

    public String getEntityTypeId() {
        return meta.id;
    }

    @Override
    protected String describe() {
        return "list " + meta.id;
    }

    @Override
    protected void loadData() {
        model.createNewData();
    }

    @Override
    protected Control createControl(String key) {
        if ("filtercontainerap".equals(key)) {
            return new Control() {
                @Override
                public String describe() {
                    return super.describe() + " columns " + filterColumns;
                }
            };
        }
        if ("toolbarap".equals(key)) {
            return new Toolbar(LIST_TOOLBAR);
        }
        return "billlistap".equals(key) ? new BillList() : super.createControl(key);
    }

    private BillList billList() {
        return getControl("billlistap");
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    @Override
    public void refresh() {
        // Only prints a line here and reloads nothing, unlike the platform's list view, whose
        // refresh reloads the list's data.
        Host.print("refreshed");
    }

    /** The list's columns: the metadata's listFields, else number and name where the form has them. */
    public List<String> listFields() {
        List<String> fields = new ArrayList<>();
        if (columns != null) {
            columns.forEach(c -> fields.add(c.getListFieldKey()));
        } else if (meta.json.getJSONArray("listFields") != null) {
            meta.json.getJSONArray("listFields").forEach(f -> fields.add(f.toString()));
        } else {
            for (String f : new String[] {"billno", "number", "name"}) {
                if (meta.getType().getProperty(f) != null) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    public List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) param).getListFilterParameter().getQFilters());
        filters.addAll(pickerFilters);
        filters.addAll(billList().getQueryFilterParameter().getQFilters());
        List<QFilter> panel = new ArrayList<>();
        for (QFilter f : panelFilters) {
            panel.add("useorg.id".equals(f.getProperty()) ? BaseDataServiceHelper.getBaseDataFilter(meta.id, Values.toLong(f.getValue())) : copy(f));
        }
        SetFilterEvent e = new SetFilterEvent(this, panel);
        listPlugins(p -> p.setFilter(e));
        filters.addAll(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        return filters;
    }

    /** A new filter like the panel's, as each search builds its own: list plug-ins may change what they get. */
    private static QFilter copy(QFilter f) {
        QFilter c = new QFilter(f.getProperty(), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            if ("or".equals(n.getOp())) {
                c.or(copy(n.getFilter()));
            } else {
                c.and(copy(n.getFilter()));
            }
        }
        return c;
    }

    /** The rows the list shows now, through a plug-in's data provider if one was set. */
    public DynamicObjectCollection rows() {
        return provider == null ? queryRows() : provider.getData(0, Integer.MAX_VALUE);
    }

    /** The store's rows under the filters: whole records, or flat rows (with entryid) when listFields name entry fields. */
    public DynamicObjectCollection queryRows() {
        String entry = null;
        for (String f : listFields()) {
            int dot = f.indexOf('.');
            if (dot > 0 && entry == null && meta.getType().getProperty(f.substring(0, dot)) instanceof EntryProp) {
                entry = f.substring(0, dot);
            }
        }
        QFilter[] filters = filters().toArray(new QFilter[0]);
        String orderBy = ((ListShowParameter) param).getListFilterParameter().getOrderBy();
        if (entry == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(meta.getType(), null);
            for (DynamicObject obj : Store.get().all(meta.id)) {
                if (Query.matches(obj, filters, null)) {
                    rows.add(Store.copy(obj));
                }
            }
            Query.sort(rows, orderBy);
            return rows;
        }
        DynamicObjectCollection rows = Query.query(meta.id, "id," + String.join(",", listFields()) + "," + entry + ".id entryid", filters, orderBy);
        for (DynamicObject row : rows) {
            row.set("entrykey", entry);
        }
        return rows;
    }

    /** The rows as the list shows them: the list plug-ins' beforePackageData may change what they show. */
    public DynamicObjectCollection pageData() {
        DynamicObjectCollection rows = rows();
        BeforePackageDataEvent e = new BeforePackageDataEvent(this, rows);
        listPlugins(p -> p.beforePackageData(e));
        return rows;
    }

    public ListSelectedRow rowAt(int index) {
        return selectedRow(rows(), index);
    }

    private ListSelectedRow selectedRow(List<DynamicObject> rows, int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow selected = new ListSelectedRow(row.get("id"));
        selected.setRowKey(index);
        if (row.containsProperty("entryid")) {
            selected.setEntryPrimaryKeyValue(row.get("entryid"));
            selected.setEntryEntityKey(row.getString("entrykey"));
        }
        DynamicObject record = Store.get().find(meta.id, row.get("id"));
        if (record != null && record.getDataEntityType().getProperty("number") != null) {
            selected.setNumber(record.getString("number"));
        }
        if (record != null && record.getDataEntityType().getProperty("name") != null) {
            selected.setName(record.getString("name"));
        }
        if (record != null && record.getDataEntityType().getProperty("billno") != null) {
            selected.setBillNo(record.getString("billno"));
        }
        if (record != null && record.getDataEntityType().getProperty("org") != null) {
            selected.setMainOrgId(record.getLong("org"));
        } else if (record != null && record.getDataEntityType().getProperty("createorg") != null) {
            selected.setMainOrgId(record.getLong("createorg"));
        }
        if (record != null && record.getDataEntityType().getProperty("billstatus") != null) {
            selected.setBillStatus(record.getString("billstatus"));
        }
        return selected;
    }

    public void select(int[] indexes) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        DynamicObjectCollection all = rows();
        for (int i : indexes) {
            rows.add(selectedRow(all, i));
        }
        billList().setSelectedRows(rows);
    }

    /** Picks records by pk: a picker sets its field; a list opened by a plug-in returns the rows to it. */
    public void pick(List<Object> pks) {
        if (pickerOwner != null) {
            Object value = pks.isEmpty() ? null : pks.size() == 1 ? pks.get(0) : pks.toArray();
            forceClose();
            pickerOwner.getModel().setValue(pickerField, value, pickerRow);
            Control edit = pickerOwner.getControl(pickerField);
            if (edit instanceof BasedataEdit) {
                AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
                new ArrayList<>(((BasedataEdit) edit).getAfterF7SelectListeners()).forEach(l -> l.afterF7Select(after));
            }
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        DynamicObjectCollection all = rows();
        for (Object pk : pks) {
            for (int i = 0; i < all.size(); i++) {
                if (Query.eq(all.get(i).get("id"), pk) || Query.eq(all.get(i).get("entryid"), pk)) {
                    rows.add(selectedRow(all, i));
                    break;
                }
            }
        }
        billList().setSelectedRows(rows);
        returnDataToParent(rows);
        forceClose();
    }

    /** A click on a hyperlink cell; unless a plug-in cancels it, the row's record opens. */
    public void hyperlink(String field, int index) {
        ListSelectedRow row = rowAt(index);
        billList().setCurrentRow(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(billList(), field, index, row));
        listPlugins(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(row.getPrimaryKeyValue());
        }
    }

    /** Opens a record (or a new one, for a null pk) in the bill form, after the list plug-ins' beforeShowBill. */
    public void showBill(Object pk) {
        showBill(pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }

    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter show = new BillShowParameter();
        show.setFormId(meta.id);
        show.setPkId(pk);
        show.setStatus(status);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, show);
        listPlugins(p -> p.beforeShowBill(e));
        showForm(show);
        if (show.getCaption() != null) {
            Host.print("caption: " + show.getCaption());
        }
    }

    @Override
    protected ListSelectedRowCollection selectedData() {
        return getSelectedRows();
    }

    @Override
    protected void runBuiltIn(String kind, String param, OperationResult result) {
        if ("refresh".equals(kind)) {
            refresh();
            return;
        }
        if ("close".equals(kind)) {
            close();
            return;
        }
        if ("export".equals(kind)) {
            export();
            return;
        }
        if ("copy".equals(kind)) {
            if (!getSelectedRows().isEmpty()) {
                showBill(getSelectedRows().get(0).getPrimaryKeyValue());
                if (Host.active() != this) {
                    Host.active().copyData();
                }
            }
            return;
        }
        if ("new".equals(kind) || "modify".equals(kind)) {
            showBill("new".equals(kind) || getSelectedRows().isEmpty() ? null : getSelectedRows().get(0).getPrimaryKeyValue());
            return;
        }
        if ("view".equals(kind)) {
            ListSelectedRow row = billList().getCurrentSelectedRowInfo();
            if (row != null) {
                showBill(row.getPrimaryKeyValue(), OperationStatus.VIEW);
            }
            return;
        }
        java.util.Set<Object> done = new java.util.HashSet<>();
        for (ListSelectedRow row : getSelectedRows()) {
            DynamicObject record = Store.get().loadCopy(meta.id, row.getPrimaryKeyValue());
            if (record == null || !done.add(record.getPkValue())) {
                continue;
            }
            if ("delete".equals(kind)) {
                Store.get().delete(meta.id, record.getPkValue());
            } else if (kind.matches("save|submit|audit|unsubmit|unaudit")) {
                saveWithStatus(record, kind);
            } else if (!"donothing".equals(kind)) {
                continue;
            }
            result.getSuccessPkIds().add(record.getPkValue());
        }
        if (!result.getSuccessPkIds().isEmpty() && !"donothing".equals(kind)) {
            Host.print(kind + " done: " + Values.format(result.getSuccessPkIds()));
        }
    }

    /**
     * Exports the selected records (all the list shows when none is selected) to an Excel file, columns as the
     * list's: the list plug-ins hear the export's query and file, then the file is downloaded.
     */
    private void export() {
        BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(this, "id," + String.join(",", listFields()));
        listPlugins(p -> p.beforeQueryOfExport(before));
        List<Object> pks = new ArrayList<>();
        getSelectedRows().forEach(r -> pks.add(r.getPrimaryKeyValue()));
        if (pks.isEmpty()) {
            rows().forEach(r -> pks.add(r.get("id")));
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(meta.id, before.getSelectFields(),
                new QFilter[] {new QFilter("id", "in", pks)});
        AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(this, records);
        listPlugins(p -> p.afterQueryOfExport(after));
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(meta.getName());
            List<String> fields = listFields();
            Row header = sheet.createRow(0);
            for (int c = 0; c < fields.size(); c++) {
                header.createCell(c).setCellValue(fields.get(c));
            }
            for (int r = 0; r < records.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < fields.size(); c++) {
                    row.createCell(c).setCellValue(Values.format(records[r].get(fields.get(c))));
                }
            }
            Path file = Files.createTempDirectory("export").resolve(meta.getName() + ".xlsx");
            try (OutputStream out = Files.newOutputStream(file)) {
                book.write(out);
            }
            ExportFileEvent exported = new ExportFileEvent(this, file.toFile());
            listPlugins(p -> p.afterExportFile(exported));
            Host.download(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void bindData() {
        columns = null;
        List<ListColumn> built = new ArrayList<>();
        for (String field : listFields()) {
            ListColumn column = new ListColumn();
            column.setKey(field);
            column.setListFieldKey(field);
            built.add(column);
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, built);
        listPlugins(p -> p.beforeCreateListColumns(columnArgs));
        columns = columnArgs.getListColumns();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        listPlugins(p -> p.beforeCreateListDataProvider(args));
        provider = args.getListDataProvider();
        if (provider != null) {
            provider.setListView(this);
        }
        filterColumns.clear();
        if (meta.json.getJSONArray("filterColumns") != null) {
            meta.json.getJSONArray("filterColumns").forEach(c -> {
                String[] parts = c.toString().split("=", 2);
                FilterColumn column = new FilterColumn(parts[0]);
                if (parts.length > 1) {
                    column.setDefaultValue(parts[1]);
                }
                filterColumns.add(column);
            });
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(new FilterContainerInitEvent(this, filterColumns));
        listPlugins(p -> p.filterContainerInit(filterArgs));
        for (FilterColumn column : filterColumns) {
            if ("useorg.id".equals(column.getFieldName()) && !column.getDefaultValues().isEmpty()) {
                Object org = column.getDefaultValues().get(0);
                filter(new QFilter("useorg.id", "=", "$org".equals(org) ? String.valueOf(RequestContext.get().getOrgId()) : org));
            }
        }
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }
}
