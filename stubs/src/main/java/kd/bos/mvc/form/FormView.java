// Stand-in for the host platform: a shown form. It creates the plug-ins its metadata names, raises
// their events in order, keeps controls and a page cache, prints what the user would see, and runs
// operations (plug-in events around the operation's built-in action).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.entity.MainEntityType;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillModel;
import kd.bos.list.IListView;
import kd.bos.report.filter.ReportFilter;

public class FormView implements IFormView {
    protected final FormShowParameter param;
    protected final FormMeta meta;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormView parent;
    private final Map<String, Control> controls = new HashMap<>();
    /** Synchronized: a background task may write it (see PageCache). */
    private final Map<String, String> pageCache = java.util.Collections.synchronizedMap(new HashMap<>());
    private final FormRuleContainer ruleContainer = new FormRuleContainer();
    private Object returnData;
    private boolean closed;
    /** The pk of the record this form holds the modify lock of (opened for editing), or null. */
    private String modifyLock;

    public FormView(FormShowParameter param, FormMeta meta, FormView parent, List<String> pluginClasses) {
        this.param = param;
        this.meta = meta;
        this.parent = parent;
        if (param.getPageId() == null) {
            param.setPageId(Host.newPageId());
        }
        for (String className : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(modelType());
        plugins.forEach(p -> p.getEntityType(typeArgs));
        MainEntityType type = typeArgs.getNewEntityType() == null ? typeArgs.getOriginalEntityType() : typeArgs.getNewEntityType();
        this.model = "bill".equals(meta.kind) && !(this instanceof IListView) ? new BillModel(type) : new AbstractFormDataModel(type) {
        };
        plugins.forEach(model::addDataModelChangeListener);
    }

    /** The entity type of the form's model: the form's own. */
    protected MainEntityType modelType() {
        return meta.getType();
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Opens the form: preOpenForm (which may refuse), then listeners, data and binding. */
    public boolean open() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                break;
            }
        }
        if (pre.isCancel()) {
            Host.print("open refused: " + pre.getCancelMessage());
            if (pre.getCancelFormShowParameter() != null) {
                Host.print("shown instead: " + pre.getCancelFormShowParameter().getFormId());
            }
            return false;
        }
        Host.register(this);
        Host.print("opened " + describe());
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (param.getStatus() == OperationStatus.EDIT && !Values.isEmptyPk(pk) && Store.get().find(meta.id, pk) != null) {
            modifyLock = MutexHelper.require(meta.id, pk, "modify", true, new StringBuilder()) ? String.valueOf(pk) : null;
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs();
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        loadData();
        bindData();
        return true;
    }

    protected String describe() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        return meta.id + (Values.isEmptyPk(pk) ? "" : " " + pk) + (isEmbedded() ? " in " + param.getOpenStyle().getTargetKey() : "");
    }

    protected void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject stored = Values.isEmptyPk(pk) ? null : Store.get().loadCopy(meta.id, pk);
        DynamicObject unsaved = stored != null || Values.isEmptyPk(pk) ? null : Store.get().unsaved(pk);
        if (stored != null) {
            model.setDataEntity(stored);
            plugins.forEach(p -> p.afterLoadData(new EventObject(this)));
        } else if (unsaved != null) {
            model.setDataEntity(unsaved);
        } else {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    protected void bindData() {
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        OnGetControlArgs args = new OnGetControlArgs(key);
        plugins.forEach(p -> p.onGetControl(args));
        if (args.getControl() != null) {
            return (T) args.getControl();
        }
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            Control c = createControl(k);
            c.setKey(key);
            c.setView(this);
            return c;
        });
    }

    protected Control createControl(String key) {
        String kind = meta.controls.get(key);
        if (kind == null) {
            kind = meta.fieldKinds.getOrDefault(key, "");
        }
        switch (kind) {
            case "toolbar": return new Toolbar();
            case "button": return new Button();
            case "treeview": return new TreeView();
            case "search": return new Search();
            case "workcalendar": return new WorkCalendar();
            case "entrygrid": return new EntryGrid();
            case "treeentrygrid": return new TreeEntryGrid();
            case "billlist": return new BillList();
            case "reportfilter": return new ReportFilter();
            case "tab": return new Tab();
            case "combo": return new ComboEdit();
            case "mulcombo": return new MulComboEdit();
            case "progressbar": return new ProgressBar();
            case "label": return new Label();
            case "html": return new Html();
            case "basedata":
            case "org":
            case "unit": return new BasedataEdit();
            case "mulbasedata": return new MulBasedataEdit();
            case "decimal":
            case "amount": return new DecimalEdit();
            case "qty": return new QtyEdit();
            case "text":
            case "mltext":
            case "integer": return new TextEdit();
            case "date":
            case "datetime": return new DateEdit();
            case "": return new Control();
            default: return meta.fieldKinds.containsKey(key) ? new FieldEdit() : new Control();
        }
    }

    /** Sends another view's changes to the client with this response: nothing to do here. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Changes the client's metadata of a control (its style, a field's bounds and caption): the control keeps it. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControl(key).updateMetadata(metadata);
    }

    /** Controls that plug-ins build at run time (they give them in onGetControl). */
    @Override
    public void addCustomControls(String[] keys) {
    }

    /** The form's services: its page cache and its business rules. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == RuleContainer.class) {
            return (T) ruleContainer;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public String getPageId() {
                return FormView.this.getPageId();
            }

            @Override
            public Map<String, String> getAll() {
                return new HashMap<>(pageCache);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }

    /** The open view of the page, for reading its model and page cache. */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.page(pageId);
    }

    /** Whether the form is shown inside a container of its parent's page. */
    public boolean isEmbedded() {
        return parent != null && param.getOpenStyle().getShowType() == ShowType.InContainer;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    /**
     * The notices only print a line here, unlike the platform, which shows them to the user on the
     * client page.
     */
    @Override
    public void showTipNotification(String message) {
        Host.print("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.print("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.print("success: " + message);
    }

    /**
     * The show time is ignored in this stub, unlike the platform, which keeps the success notice
     * on screen for that long.
     */
    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        Host.print("message: " + message);
    }

    /** The result dialog of an operation: its name and message, then a line per success and per error. */
    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        Host.print("operation result: " + operateName + (result.getMessage() == null ? "" : " " + result.getMessage()));
        result.getSuccessPkIds().forEach(pk -> Host.print("  success: " + pk));
        result.getAllErrorOrValidateInfo().forEach(info -> Host.print("  error: " + String.valueOf(info.getMessage()).strip()));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        Host.print("message: " + message + (detail == null || detail.isEmpty() ? "" : "\n" + detail.stripTrailing()));
    }

    /**
     * The message box options are ignored in this stub, unlike the platform, which uses them for
     * the dialog's buttons.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.confirm(this, message, listener);
    }

    /**
     * Both the options and the confirm types are ignored in this stub, unlike the platform, which
     * uses them to shape the dialog.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        Host.confirm(this, message, listener);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Map<String, Object> params = Values.throughJson(parameter.getCustomParams());
        parameter.getCustomParams().clear();
        parameter.getCustomParams().putAll(params);
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(meta.id);
        Host.open(parameter, this);
    }

    /** The file at the url (a file of this machine) is downloaded: its name prints, and `print download` shows it. */
    @Override
    public void download(String url) {
        Host.download(java.nio.file.Path.of(java.net.URI.create(url)));
    }

    /**
     * Without a listener the confirm only prints its message, and no answer is awaited or passed
     * on anywhere.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        Host.print("confirm: " + message);
    }

    @Override
    public void openUrl(String url) {
        // The url is only printed here, unlike the platform, which opens it in the user's browser.
        Host.print("url opened: " + url);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(enable, row);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).setVisible(visible);
        }
    }

    /**
     * Empty in this stub, unlike the platform, which sends the form's current data and state to
     * the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub, unlike the platform, which refreshes the control of this key on the
     * client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty in this stub, unlike the platform, which refreshes this row of the control on the
     * client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes after beforeClosed; the parent's plug-in named in the close callback hears the return data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        if (e.isCheckDataChange() && !isEmbedded() && model.isDataChanged() && !"form".equals(meta.kind) && !(this instanceof IListView)) {
            Host.print("confirm: the data has changed; close without saving?");
            Host.pendClose(this);
            return;
        }
        forceClose();
    }

    public void forceClose() {
        closed = true;
        Host.embeddedIn(this).forEach(FormView::forceClose);
        Host.unregister(this);
        if (modifyLock != null) {
            MutexHelper.release(meta.id, "modify", modifyLock);
        }
        Host.print("closed " + meta.id);
        if (parent != null && param.getCloseCallBack() != null) {
            Object target = param.getCloseCallBack().getPlugin();
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData);
            for (AbstractFormPlugin p : parent.plugins) {
                if (p == target || p.getClass().getName().equals(target)) {
                    p.closedCallBack(e);
                }
            }
        } else if (returnData != null) {
            Host.print("returned: " + (returnData instanceof ListSelectedRowCollection
                    ? Values.format(java.util.Arrays.asList(((ListSelectedRowCollection) returnData).getPrimaryKeyValues()))
                    : returnData instanceof String ? returnData : com.alibaba.fastjson.JSON.toJSONString(returnData)));
        }
    }

    /** Calls back the plug-in (instance or class name) a close callback names, with the data a closed form returned. */
    public void callBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin p : plugins) {
            if (p == callBack.getPlugin() || p.getClass().getName().equals(callBack.getPlugin())) {
                p.closedCallBack(e);
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (any plug-in may cancel), the operation's built-in action, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String[] op = meta.operation(operateKey);
        ListSelectedRowCollection selected = selectedData();
        FormOperate operate = "save".equals(op[0]) ? new Save(operateKey, this, option, selected)
                : new FormOperate(operateKey, "service".equals(op[0]) && op[1] != null ? op[1] : op[0], this, option, selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        OperationResult result = new OperationResult();
        if ("none".equals(op[0])) {
            Host.print(operateKey + ": no such operation");
            result.setSuccess(false);
            return result;
        }
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
        }
        runBuiltIn(op[0], op[1], result);
        if ("service".equals(op[0])) {
            Host.print(operateKey + " sent: " + com.alibaba.fastjson.JSON.toJSONString(new java.util.TreeMap<>(option.getVariables())));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    protected ListSelectedRowCollection selectedData() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Object pk = model.getDataEntity().getPkValue();
        if (!Values.isEmptyPk(pk)) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unsubmit", "A", "unaudit", "A");

    /** Saves a record; submit, audit, unsubmit and unaudit first set its billstatus (or status) to B, C, A, A. */
    public static void saveWithStatus(DynamicObject data, String kind) {
        if (STATUS.containsKey(kind)) {
            String statusField = data.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
            data.set(statusField, STATUS.get(kind));
        }
        Store.get().save(data);
    }

    /** The save validator: every must-input field of the record and its entry rows holds a value; else the result fails with an error each. */
    public static boolean validateMustInput(DynamicObject data, OperationResult result) {
        ValidateResult errors = new ValidateResult();
        collectMustInput(data, "", data.getPkValue(), errors);
        if (errors.getAllErrorInfo().isEmpty()) {
            return true;
        }
        result.getValidateResult().getValidateErrors().add(errors);
        result.setSuccess(false);
        result.setMessage(String.join(" ", errors.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toList()));
        return false;
    }

    private static void collectMustInput(DynamicObject obj, String where, Object pk, ValidateResult errors) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                List<DynamicObject> rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    collectMustInput(rows.get(i), " in row " + (i + 1) + " of " + p.getName(), pk, errors);
                }
            } else if (((DynamicProperty) p).isMustInput() && Values.isEmptyPk(Values.pkOf(obj.get(p.getName())))) {
                OperateErrorInfo error = new OperateErrorInfo("mustinput", ErrorLevel.Error, pk);
                error.setMessage(p.getDisplayName() + " is required" + where + ".");
                errors.getAllErrorInfo().add(error);
            }
        }
    }

    /** The form shows a new, unsaved copy of its record: no pk, new row ids (tree rows keep their parents), status A. */
    public void copyData() {
        DynamicObject copy = Store.copy(model.getDataEntity());
        copy.getDataEntityState().setFromDatabase(false);
        copy.set("id", 0L);
        Map<Object, Object> newIds = new HashMap<>();
        copyRowIds(copy, newIds);
        for (IDataEntityProperty p : copy.getDataEntityType().getProperties()) {
            if (p instanceof TreeEntryProp) {
                copy.getDynamicObjectCollection(p.getName()).forEach(r -> r.set("pid", newIds.getOrDefault(r.get("pid"), 0L)));
            }
        }
        String statusField = copy.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
        if (copy.getDataEntityType().getProperty(statusField) != null) {
            copy.set(statusField, "A");
        }
        if (this.param instanceof BillShowParameter) {
            ((BillShowParameter) this.param).setPkId(null);
        }
        this.param.setStatus(OperationStatus.ADDNEW);
        model.setDataEntity(copy);
        plugins.forEach(p -> p.afterCopyData(new EventObject(this)));
        bindData();
    }

    private static void copyRowIds(DynamicObject obj, Map<Object, Object> newIds) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    Object id = Store.get().newId();
                    newIds.put(row.getPkValue(), id);
                    row.set("id", id);
                    copyRowIds(row, newIds);
                }
            }
        }
    }

    protected void runBuiltIn(String kind, String param, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        switch (kind) {
            case "save":
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                if (!validateMustInput(data, result)) {
                    Host.print(kind + " refused: " + String.join(" ", result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList()));
                    break;
                }
                saveWithStatus(data, kind);
                if (this.param instanceof BillShowParameter) {
                    ((BillShowParameter) this.param).setPkId(data.getPkValue());
                }
                model.setDataChanged(false);
                this.param.setStatus(OperationStatus.EDIT);
                result.getSuccessPkIds().add(data.getPkValue());
                Host.print(kind + " done: " + data.getPkValue());
                break;
            case "delete":
                Store.get().delete(meta.id, data.getPkValue());
                result.getSuccessPkIds().add(data.getPkValue());
                Host.print("deleted: " + data.getPkValue());
                break;
            case "refresh":
                loadData();
                bindData();
                Host.print("refreshed");
                break;
            case "new":
                model.createNewData();
                plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
                bindData();
                break;
            case "close":
                close();
                break;
            case "copy":
                copyData();
                break;
            case "previousentry":
            case "nextentry":
                EntryGrid moved = getControl(param);
                int to = (moved.getSelectRows().length > 0 ? moved.getSelectRows()[0] : model.getEntryCurrentRowIndex(param))
                        + ("nextentry".equals(kind) ? 1 : -1);
                if (to >= 0 && to < model.getEntryRowCount(param)) {
                    moved.selectRows(new int[] {to});
                    model.setEntryCurrentRowIndex(param, to);
                }
                break;
            case "newentry":
                int newRow = model.createNewEntryRow(param);
                model.setEntryCurrentRowIndex(param, newRow);
                ((EntryGrid) getControl(param)).selectRows(new int[] {newRow});
                break;
            case "insertentry":
                int inserted = model.insertEntryRow(param, Math.max(0, model.getEntryCurrentRowIndex(param)));
                model.setEntryCurrentRowIndex(param, inserted);
                ((EntryGrid) getControl(param)).selectRows(new int[] {inserted});
                break;
            case "deleteentry":
                EntryGrid grid = getControl(param);
                int[] deleted = grid.getSelectRows();
                grid.selectRows(new int[0]);
                model.deleteEntryRows(param, deleted);
                break;
            default:
                break;
        }
    }
}
