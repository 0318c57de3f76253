// Stand-in for the host platform: the data model behind a form. A field is looked up in the header
// and every entry; an entry field without a row means the entry's focused row; a sub-entry's rows are
// those of its parent entry's focused row. Changes fire propertyChanged unless inside beginInit/endInit.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> focus = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** A new record with the metadata's defaults, and the rows its entries start with (no ids yet). */
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
        applyDefaults(dataEntity);
        FormMeta meta = FormMeta.find(type.getName());
        if (meta != null) {
            meta.newRows.forEach((entry, count) -> {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
                for (int i = 0; i < count; i++) {
                    DynamicObject row = new DynamicObject(entryProp(entry).getItemType());
                    applyDefaults(row);
                    rows.add(row);
                }
                renumber(rows);
            });
        }
    }

    public void setDataEntity(DynamicObject obj) {
        dataEntity = obj;
        focus.clear();
        dataChanged = false;
    }

    /** Each field starts with the default of the metadata that declares it (a grid may show another entity's fields). */
    private void applyDefaults(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String form = p instanceof DynamicProperty ? ((DynamicProperty) p).getForm() : null;
            FormMeta meta = FormMeta.find(form == null ? type.getName() : form);
            Object value = meta == null ? null : meta.defaults.get(p.getName());
            if (value != null) {
                if ("$org".equals(value)) {
                    value = RequestContext.get().getOrgId();
                } else if ("$user".equals(value)) {
                    value = RequestContext.get().getCurrUserId();
                } else if ("$today".equals(value)) {
                    value = Values.toDate(Values.format(new Date()).substring(0, 10));
                }
                obj.set(p.getName(), value);
            }
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    /** The entry a field belongs to, or null for a header field. */
    private String entryOf(DynamicProperty p) {
        return p == null || p.getParent() == type ? null : p.getParent().getName();
    }

    @Override
    public Object getValue(String name) {
        DynamicProperty p = type.findProperty(name);
        String entry = entryOf(p);
        return entry == null ? dataEntity.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.findProperty(name.substring(0, dot)) instanceof DynamicCollectionProperty) {
            DynamicObject entryRow = getEntryRowEntity(name.substring(0, dot), row);
            return entryRow == null ? null : entryRow.get(name.substring(dot + 1));
        }
        String entry = entryOf(type.findProperty(name));
        if (entry == null) {
            return dataEntity.get(name);
        }
        DynamicObject target = getEntryRowEntity(entry, row);
        return target == null ? null : target.get(type.findProperty(name).getName());
    }

    @Override
    public void setValue(String name, Object value) {
        DynamicProperty p = type.findProperty(name);
        String entry = entryOf(p);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicProperty p = type.findProperty(name);
        String entry = entryOf(p);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + row + " in entry " + entry);
        }
        name = p == null ? name : p.getName();
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (same(old, now)) {
            return;
        }
        if (initDepth == 0) {
            DynamicProperty own = target.getDataEntityType().getProperty(name);
            if (own == null) {
                dataChanged = true;
            } else {
                target.getDataEntityState().setBizChanged(own.getOrdinal(), true);
            }
            followBaseQty(p, row);
            IDataEntityProperty prop = p == null ? new DynamicSimpleProperty(name) : p;
            PropertyChangedArgs args = new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(entry == null ? -1 : row, now, old, target)});
            new ArrayList<>(listeners).forEach(l -> l.propertyChanged(args));
        }
    }

    /**
     * After a quantity (or its unit) changed, the base quantity that follows it (metadata "base") is set
     * first: the quantity converted from its unit to the base quantity's unit.
     */
    private void followBaseQty(DynamicProperty changed, int row) {
        if (changed == null) {
            return;
        }
        for (IDataEntityProperty p : changed.getParent().getProperties()) {
            if (p instanceof QtyProp && ((QtyProp) p).getBaseQtyProp() != null
                    && (p == changed || changed.getName().equalsIgnoreCase(((QtyProp) p).getUnitProp()))) {
                QtyProp base = (QtyProp) type.findProperty(((QtyProp) p).getBaseQtyProp());
                Object unit = getValue(((QtyProp) p).getUnitProp(), row);
                Object baseUnit = getValue(base.getUnitProp(), row);
                if (unit != null && baseUnit != null) {
                    BigDecimal qty = UnitConvertHelper.convertQty((BigDecimal) getValue(p.getName(), row), Values.toLong(unit),
                            Values.toLong(baseUnit), ((BasedataProp) type.findProperty(base.getUnitProp())).getBaseEntityId());
                    if (qty != null) {
                        setValue(base.getName(), qty, row);
                    }
                }
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof List || b instanceof List) {
            return a == b;
        }
        return Query.eq(a, b);
    }

    @Override
    public void setItemValueByID(String name, Object pk) {
        setValue(name, pk);
    }

    @Override
    public void setItemValueByID(String name, Object pk, int row) {
        setValue(name, pk, row);
    }

    @Override
    public void setItemValueByNumber(String name, String number) {
        setValue(name, pkOfNumber(name, number));
    }

    @Override
    public void setItemValueByNumber(String name, String number, int row) {
        setValue(name, pkOfNumber(name, number), row);
    }

    private Object pkOfNumber(String name, String number) {
        BasedataProp p = (BasedataProp) type.findProperty(name);
        DynamicObject row = QueryServiceHelper.queryOne(p.getBaseEntityId(), "id",
                new QFilter[] {new QFilter("number", "=", number)});
        return row == null ? null : row.get("id");
    }

    private EntryProp entryProp(String entryKey) {
        DynamicProperty p = type.findProperty(entryKey);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException("no entry " + entryKey + " in " + type.getName());
        }
        return (EntryProp) p;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntryProp p = entryProp(entryKey);
        DynamicObjectType owner = p.getParent();
        if (owner == type) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(owner.getName(), getEntryCurrentRowIndex(owner.getName()));
        return parentRow == null ? new DynamicObjectCollection(p.getItemType(), null)
                : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = focus.get(entryKey.toLowerCase());
        return row != null && row < size ? row : size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focus.put(entryKey.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return addRow(entryKey, getEntryRowCount(entryKey), -1);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Creates a row for each row of the setter, with its values (references by pk), then raises one afterAddRow for them all. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        EntryProp p = entryProp(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] added = new RowDataEntity[values.getCount()];
        int[] indexes = new int[values.getCount()];
        for (int i = 0; i < values.getCount(); i++) {
            DynamicObject newRow = new DynamicObject(p.getItemType());
            applyDefaults(newRow);
            values.getRow(i).forEach((field, value) -> {
                if (!"seq".equalsIgnoreCase(field)) {
                    newRow.set(field, value);
                }
            });
            rows.add(newRow);
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], newRow);
        }
        renumber(rows);
        dataChanged |= initDepth == 0;
        if (added.length > 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(p, added);
            new ArrayList<>(listeners).forEach(l -> l.afterAddRow(args));
        }
        return indexes;
    }

    /** Inserts a row at the index; in a tree entry, a child row of the row at the index, after its last descendant. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        if (!(entryProp(entryKey) instanceof TreeEntryProp)) {
            return addRow(entryKey, row, -1);
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<Object> family = new ArrayList<>(List.of(treeRowId(rows.get(row))));
        int at = row + 1;
        while (at < rows.size() && family.contains(rows.get(at).get("pid"))) {
            family.add(treeRowId(rows.get(at++)));
        }
        return addRow(entryKey, at, row);
    }

    /** A tree entry row's id; the stand-in gives the rows it adds one, as their children name it in pid. */
    private static Object treeRowId(DynamicObject row) {
        if (Values.isEmptyPk(row.getPkValue())) {
            row.set("id", Store.get().newId());
        }
        return row.getPkValue();
    }

    private int addRow(String entryKey, int row, int parentRow) {
        EntryProp p = entryProp(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = new DynamicObject(p.getItemType());
        applyDefaults(newRow);
        if (p instanceof TreeEntryProp) {
            treeRowId(newRow);
            newRow.set("pid", parentRow < 0 ? 0L : rows.get(parentRow).getPkValue());
        }
        rows.add(row, newRow);
        renumber(rows);
        dataChanged |= initDepth == 0;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(p, new RowDataEntity[] {new RowDataEntity(row, newRow)}, parentRow);
        new ArrayList<>(listeners).forEach(l -> l.afterAddRow(args));
        return row;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
        new ArrayList<>(listeners).forEach(l -> l.beforeDeleteRow(before));
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
        new ArrayList<>(listeners).forEach(l -> l.afterDeleteRow(args));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void clearNoDataRow() {
        FormMeta meta = FormMeta.find(type.getName());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(p.getName());
                if (rows.removeIf(row -> !hasData(row, meta))) {
                    renumber(rows);
                }
            }
        }
    }

    @Override
    public void forceClearNoDataRow() {
        clearNoDataRow();
    }

    /** Whether a row holds a value other than its field's default (keys, seq and sub-entries aside). */
    private static boolean hasData(DynamicObject row, FormMeta meta) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (name.matches("id|seq|pid") || p instanceof EntryProp) {
                continue;
            }
            Object value = Values.pkOf(row.get(name));
            Object def = meta == null ? null : meta.defaults.get(name);
            boolean empty = value == null || "".equals(value) || Boolean.FALSE.equals(value)
                    || (value instanceof Number && ((Number) value).doubleValue() == 0);
            if (!(def == null ? empty : Query.eq(value, def))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * Whether the user changed the data: a row added (outside beginInit/endInit) or deleted, or a field
     * set outside beginInit/endInit whose record still marks it biz-changed. Clearing an entry a plug-in
     * rebuilds is no change.
     */
    @Override
    public boolean isDataChanged() {
        return dataChanged || bizChanged(dataEntity);
    }

    @Override
    public boolean getDataChanged() {
        return isDataChanged();
    }

    /** Marks the data changed, or as it is now unchanged (every field's biz-changed mark cleared). */
    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            clearBizChanged(dataEntity);
        }
    }

    private static boolean bizChanged(DynamicObject obj) {
        if (obj.getDataEntityState().isBizChanged()) {
            return true;
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && obj.getDynamicObjectCollection(p.getName()).stream().anyMatch(AbstractFormDataModel::bizChanged)) {
                return true;
            }
        }
        return false;
    }

    private static void clearBizChanged(DynamicObject obj) {
        obj.getDataEntityState().clearBizChanged();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                obj.getDynamicObjectCollection(p.getName()).forEach(AbstractFormDataModel::clearBizChanged);
            }
        }
    }

    /**
     * The body is empty in this stub, unlike the platform, where updateCache writes the model's
     * current data to the page cache so that it is still there on the next request.
     */
    @Override
    public void updateCache() {
    }
}
