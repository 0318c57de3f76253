// Stand-in for the host platform: the data model behind a form. A field is looked up in the header
// and every entry; an entry field without a row means the entry's focused row; a sub-entry's rows are
// those of its parent entry's focused row. Changes fire propertyChanged unless inside beginInit/endInit.
package kd.bos.entity.datamodel;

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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Query;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    /** A new record with the metadata's defaults. */
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
        applyDefaults(dataEntity);
    }

    public void setDataEntity(DynamicObject obj) {
        dataEntity = obj;
        focus.clear();
        dataChanged = false;
    }

    private void applyDefaults(DynamicObject obj) {
        FormMeta meta = FormMeta.find(type.getName());
        if (meta == null) {
            return;
        }
        meta.defaults.forEach((field, value) -> {
            if (obj.getDataEntityType().getProperty(field) != null) {
                if ("$org".equals(value)) {
                    value = RequestContext.get().getOrgId();
                } else if ("$user".equals(value)) {
                    value = RequestContext.get().getCurrUserId();
                } else if ("$today".equals(value)) {
                    value = Values.toDate(Values.format(new Date()).substring(0, 10));
                }
                obj.set(field, value);
            }
        });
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
        String entry = entryOf(type.findProperty(name));
        if (entry == null) {
            return dataEntity.get(name);
        }
        DynamicObject target = getEntryRowEntity(entry, row);
        return target == null ? null : target.get(name);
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
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (same(old, now)) {
            return;
        }
        if (target == dataEntity && p != null) {
            dataEntity.getDataEntityState().setBizChanged(p.getOrdinal(), true);
        } else {
            dataChanged = true;
        }
        if (initDepth == 0) {
            IDataEntityProperty prop = p == null ? new DynamicSimpleProperty(name) : p;
            PropertyChangedArgs args = new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(entry == null ? 0 : row, now, old, target)});
            new ArrayList<>(listeners).forEach(l -> l.propertyChanged(args));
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
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        EntryProp p = entryProp(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = new DynamicObject(p.getItemType());
        applyDefaults(newRow);
        rows.add(row, newRow);
        renumber(rows);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(p, new RowDataEntity[] {new RowDataEntity(row, newRow)});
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
        dataChanged = true;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged || dataEntity.getDataEntityState().isBizChanged();
    }

    @Override
    public boolean getDataChanged() {
        return isDataChanged();
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            dataEntity.getDataEntityState().clearBizChanged();
        }
    }

    @Override
    public void updateCache() {
    }
}
