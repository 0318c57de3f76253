// Stand-in for the host platform: the console that stands for the user. It reads commands (a script
// file or standard input), drives the forms as a user would, and prints what the user would see.
// The commands are listed in the README.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

public class Console {
    private final Path base;

    public Console(Path base) {
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            Path script = Path.of(args[0]).toAbsolutePath();
            run(Files.readAllLines(script, StandardCharsets.UTF_8), script.getParent()).forEach(System.out::println);
            return;
        }
        Host.reset();
        Console console = new Console(Path.of("").toAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.isBlank() && !line.startsWith("#")) {
                console.execute(line.trim()).forEach(System.out::println);
            }
        }
    }

    /**
     * Runs a script and returns the transcript: each command as "> command", then the lines it printed.
     * A script that holds "> " lines is itself a transcript, and only those lines are run.
     */
    public static List<String> run(List<String> lines, Path base) {
        Host.reset();
        Console console = new Console(base);
        boolean transcript = lines.stream().anyMatch(l -> l.startsWith("> "));
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            String cmd = transcript ? (line.startsWith("> ") ? line.substring(2).trim() : null) : line.trim();
            if (cmd == null || cmd.isEmpty() || cmd.startsWith("#")) {
                continue;
            }
            out.add("> " + cmd);
            out.addAll(console.execute(cmd));
        }
        return out;
    }

    /** Runs one command; returns what it printed. A failure prints as "exception: <type>: <message>". */
    public List<String> execute(String cmd) {
        ThreadPools.holdTasks();
        Host.commandStarts();
        try {
            dispatch(tokens(cmd), cmd);
        } catch (Exception e) {
            Throwable t = e;
            while (t.getCause() != null && (t instanceof InvocationTargetException || t.getClass() == RuntimeException.class)) {
                t = t.getCause();
            }
            Host.print("exception: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        } finally {
            ThreadPools.startTasks();
        }
        return Host.takeOutput();
    }

    private static List<String> tokens(String cmd) {
        List<String> tokens = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (int i = 0; i < cmd.length(); i++) {
            char c = cmd.charAt(i);
            if (quoted) {
                if (c == '"') {
                    quoted = false;
                } else {
                    cur.append(c == '\\' && i + 1 < cmd.length() ? cmd.charAt(++i) : c);
                }
            } else if (c == '"') {
                quoted = true;
                cur = cur == null ? new StringBuilder() : cur;
            } else if (Character.isWhitespace(c)) {
                if (cur != null) {
                    tokens.add(cur.toString());
                    cur = null;
                }
            } else {
                cur = cur == null ? new StringBuilder() : cur;
                cur.append(c);
            }
        }
        if (cur != null) {
            tokens.add(cur.toString());
        }
        return tokens;
    }

    private static int[] ints(List<String> t, int from) {
        return t.subList(from, t.size()).stream().mapToInt(Integer::parseInt).toArray();
    }

    private void dispatch(List<String> t, String cmd) throws IOException, ReflectiveOperationException {
        String verb = t.get(0);
        switch (verb) {
            case "load":
                Store.get().load(JSON.parseObject(Files.readString(base.resolve(t.get(1)), StandardCharsets.UTF_8), Feature.OrderedField));
                return;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(t.get(1)));
                if (t.size() > 2) {
                    RequestContext.get().setOrgId(Long.parseLong(t.get(2)));
                }
                return;
            case "open":
                int json = cmd.indexOf('{');
                open(t.get(1), t.size() > 2 && !t.get(2).startsWith("{") ? t.get(2) : "new",
                        json < 0 ? null : JSON.parseObject(cmd.substring(json), Feature.OrderedField));
                return;
            case "print":
                print(t);
                return;
            case "in":
                Host.workIn(t.get(1));
                try {
                    String rest = cmd.substring(cmd.indexOf(t.get(1), cmd.indexOf("in") + 2) + t.get(1).length()).trim();
                    dispatch(t.subList(2, t.size()), rest);
                } finally {
                    Host.workIn(null);
                }
                return;
            case "task":
                int params = cmd.indexOf('{');
                ((AbstractTask) Class.forName(t.get(1)).getDeclaredConstructor().newInstance()).execute(RequestContext.get(),
                        params < 0 ? new HashMap<>() : JSON.parseObject(cmd.substring(params), Feature.OrderedField));
                Host.print("task done: " + t.get(1).substring(t.get(1).lastIndexOf('.') + 1));
                return;
            case "invoke":
                int argsAt = cmd.indexOf('[');
                List<Object> args = new ArrayList<>();
                if (argsAt >= 0) {
                    JSON.parseArray(cmd.substring(argsAt)).forEach(a -> args.add(a instanceof Integer ? Long.valueOf((Integer) a) : a));
                }
                Object result = DispatchServiceHelper.invokeBizService("", t.get(1), t.get(2), t.get(3), args.toArray());
                Host.print("result: " + (result instanceof String ? result : JSON.toJSONString(result)));
                return;
            case "answer":
                Host.answer(MessageBoxResult.valueOf(t.get(1).substring(0, 1).toUpperCase() + t.get(1).substring(1).toLowerCase()));
                return;
            default:
                break;
        }
        FormView v = Host.active();
        IDataModel m = v.getModel();
        switch (verb) {
            case "set":
                Object value = "null".equals(t.get(2)) ? null : t.get(2);
                if (t.size() > 3) {
                    m.setValue(t.get(1), value, Integer.parseInt(t.get(3)));
                } else {
                    m.setValue(t.get(1), value);
                }
                break;
            case "focus":
                m.setEntryCurrentRowIndex(t.get(1), Integer.parseInt(t.get(2)));
                break;
            case "select":
                if (v instanceof AbstractListView) {
                    ((AbstractListView) v).select(ints(t, 1));
                } else {
                    int[] rows = ints(t, 2);
                    ((EntryGrid) v.getControl(t.get(1))).selectRows(rows);
                    if (rows.length > 0) {
                        m.setEntryCurrentRowIndex(t.get(1), rows[0]);
                    }
                }
                break;
            case "addrow":
                for (int i = 0; i < (t.size() > 2 ? Integer.parseInt(t.get(2)) : 1); i++) {
                    m.setEntryCurrentRowIndex(t.get(1), m.createNewEntryRow(t.get(1)));
                }
                break;
            case "delrow":
                m.deleteEntryRows(t.get(1), ints(t, 2));
                break;
            case "rowclick":
            case "dblclick":
                EntryGrid grid = v.getControl(t.get(1));
                int row = Integer.parseInt(t.get(2));
                grid.selectRows(new int[] {row});
                m.setEntryCurrentRowIndex(t.get(1), row);
                for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
                    if ("rowclick".equals(verb)) {
                        l.entryRowClick(new RowClickEvent(grid, row));
                    } else {
                        l.entryRowDoubleClick(new RowClickEvent(grid, row));
                    }
                }
                break;
            case "click":
                click(v.getControl(t.get(1)));
                break;
            case "item":
                item(v, t.get(1), t.get(2), t.size() > 3 ? t.get(3) : null);
                break;
            case "op":
                v.invokeOperation(t.get(1));
                break;
            case "f7":
                f7(v, t.get(1), t.size() > 2 ? Integer.parseInt(t.get(2)) : -1);
                break;
            case "pick":
                List<Object> pks = new ArrayList<>();
                t.subList(1, t.size()).forEach(pk -> pks.add(Values.normalizePk(pk)));
                ((AbstractListView) v).pick(pks);
                break;
            case "filter":
                QFilter panelFilter = t.size() < 3 ? null : new QFilter(t.get(1), t.get(2), t.size() > 3 ? t.get(3) : new QEmptyValue());
                for (int i = 4; i + 3 < t.size(); i += 4) {
                    QFilter nest = new QFilter(t.get(i + 1), t.get(i + 2), t.get(i + 3));
                    panelFilter = "or".equals(t.get(i)) ? panelFilter.or(nest) : panelFilter.and(nest);
                }
                ((AbstractListView) v).filter(panelFilter);
                break;
            case "link":
                if (v instanceof AbstractListView) {
                    ((AbstractListView) v).hyperlink(t.get(1), Integer.parseInt(t.get(2)));
                } else {
                    EntryGrid linkGrid = v.getControl(((DynamicProperty) m.getProperty(t.get(1))).getParent().getName());
                    HyperLinkClickEvent link = new HyperLinkClickEvent(linkGrid, t.get(1), Integer.parseInt(t.get(2)));
                    new ArrayList<>(linkGrid.getHyperClickListeners()).forEach(l -> l.hyperLinkClick(link));
                }
                break;
            case "return":
            case "returntext":
                String data = cmd.substring(cmd.indexOf(verb) + verb.length()).trim();
                v.returnDataToParent("return".equals(verb) ? JSON.parse(data, Feature.OrderedField) : data);
                v.close();
                break;
            case "returntexts":
                v.returnDataToParent(t.subList(1, t.size()).toArray(new String[0]));
                v.close();
                break;
            case "close":
                v.close();
                break;
            case "cache":
                v.getPageCache().put(t.get(1), t.get(2));
                break;
            case "expand":
                ((TreeListView) v).expand(t.get(1));
                break;
            case "node":
            case "nodedbl":
                TreeView tree = v.getControl(t.get(1));
                TreeNode[] found = tree.find(t.get(2));
                tree.getTreeState().focus(found[0], found[1]);
                TreeNodeEvent event = new TreeNodeEvent(tree, found[1] == null ? "" : found[1].getId(), t.get(2));
                for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
                    if ("node".equals(verb)) {
                        l.treeNodeClick(event);
                    } else {
                        l.treeNodeDoubleClick(event);
                    }
                }
                break;
            case "search":
                Search search = v.getControl(t.get(1));
                SearchEnterEvent enter = new SearchEnterEvent(search, t.get(2));
                new ArrayList<>(search.getEnterListeners()).forEach(l -> l.search(enter));
                break;
            case "mark":
                WorkCalendar calendar = v.getControl(t.get(1));
                calendar.select(t.subList(3, t.size()), t.get(2));
                click(calendar);
                break;
            case "tab":
                Tab tab = v.getControl(t.get(1));
                tab.setCurrentTab(t.get(2));
                for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
                    l.tabSelected(new TabSelectEvent(tab, t.get(2)));
                }
                break;
            case "tick":
                tick(v, t.size() > 1 ? Integer.parseInt(t.get(1)) : 1);
                break;
            case "import":
                importRows(v, cmd.substring(cmd.indexOf(verb) + verb.length()).trim());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + verb);
        }
    }

    private void open(String formId, String mode, Map<String, Object> params) {
        FormShowParameter p;
        if ("list".equals(mode)) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(formId);
            list.setCaption(FormMeta.get(formId).getName());
            p = list;
        } else {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(formId);
            if (!"new".equals(mode)) {
                bill.setPkId(Values.normalizePk(mode));
                bill.setStatus(OperationStatus.EDIT);
            }
            p = bill;
        }
        if (params != null) {
            p.setCustomParams(params);
        }
        Host.open(p, null);
    }

    /**
     * Imports rows (a JSON array, inline or in a file, after an optional import type: new, override or
     * overridenew) into the active form's entity: each row goes through the plug-ins' beforeImportData;
     * a row not refused is put into a model of the form (an override row onto the stored record with
     * its id or number) for the plug-ins' afterImportData, and is saved unless refused.
     */
    private void importRows(FormView v, String arg) throws IOException {
        String importType = "new";
        if (arg.matches("(new|override|overridenew)\\s.*")) {
            importType = arg.substring(0, arg.indexOf(' '));
            arg = arg.substring(importType.length()).trim();
        }
        String text = arg.startsWith("[") ? arg : Files.readString(base.resolve(arg), StandardCharsets.UTF_8);
        List<Map<String, Object>> rows = new ArrayList<>();
        JSON.parseArray(text).forEach(row -> rows.add((JSONObject) row));
        InitImportDataEventArgs init = new InitImportDataEventArgs(v.getModel(), rows, new HashMap<>(Map.of("importtype", importType)));
        v.getPlugins().forEach(p -> p.initImportData(init));
        for (Map<String, Object> row : rows) {
            JSONObject source = (JSONObject) row;
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(v, source);
            v.getPlugins().forEach(p -> p.beforeImportData(e));
            if (e.isCancel()) {
                Host.print("import refused: " + String.join(" ", e.getCancelMessages()));
                continue;
            }
            DynamicObject obj = importedRecord(v.getModel().getDataEntityType(), source, importType);
            if (e.isFireAfterImportData()) {
                FormView importView = new FormView(v.getFormShowParameter(), v.getMeta(), null, v.getMeta().plugins);
                ((AbstractFormDataModel) importView.getModel()).setDataEntity(obj);
                ImportDataEventArgs after = new ImportDataEventArgs(importView, new HashMap<>(Map.of("importtype", importType)));
                importView.getPlugins().forEach(p -> p.afterImportData(after));
                if (after.isCancel()) {
                    Host.print("import refused: " + String.join(" ", after.getCancelMessages()));
                    continue;
                }
            }
            Host.print("imported: " + Store.get().save(obj).getPkValue());
        }
    }

    /** A new record from the row, or for an override import the stored record with the row's id or number, the row's values set on it. */
    private static DynamicObject importedRecord(DynamicObjectType type, JSONObject source, String importType) {
        DynamicObject incoming = Store.get().fromJson(type, source);
        if ("new".equals(importType)) {
            return incoming;
        }
        for (DynamicObject stored : Store.get().all(type.getName())) {
            if (Query.eq(stored.getPkValue(), source.get("id")) || source.get("number") != null && Query.eq(stored.get("number"), source.get("number"))) {
                DynamicObject obj = Store.get().loadCopy(type.getName(), stored.getPkValue());
                source.keySet().stream().filter(k -> !"id".equals(k)).forEach(k -> obj.set(k, incoming.get(k)));
                return obj;
            }
        }
        return incoming;
    }

    /**
     * Ticks the timer of the form's started progress bars (count times, while one runs); each tick is an
     * event of its own: it first lets the work given before start and waits for it, as a user waits,
     * and prints the bar.
     */
    private static void tick(FormView v, int count) {
        for (int i = 0; i < count; i++) {
            ThreadPools.startTasks();
            ThreadPools.awaitAll();
            ThreadPools.holdTasks();
            boolean ticked = false;
            for (Map.Entry<String, String> c : v.getMeta().controls.entrySet()) {
                ProgressBar bar = "progressbar".equals(c.getValue()) ? v.getControl(c.getKey()) : null;
                if (bar != null && bar.isRunning()) {
                    bar.tick();
                    ticked = true;
                    Host.print("tick " + bar.describe());
                }
            }
            if (!ticked) {
                return;
            }
        }
    }

    private static void click(Control c) {
        BeforeClickEvent before = new BeforeClickEvent(c);
        List<ClickListener> listeners = new ArrayList<>(c.getClickListeners());
        for (ClickListener l : listeners) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            listeners.forEach(l -> l.click(new EventObject(c)));
        }
    }

    private static void item(FormView v, String toolbarKey, String itemKey, String operationKey) {
        Toolbar toolbar = v.getControl(toolbarKey);
        List<ItemClickListener> listeners = new ArrayList<>(toolbar.getItemClickListeners());
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        listeners.forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey)));
        if (operationKey != null) {
            v.invokeOperation(operationKey);
        }
    }

    /** Opens the picker of a base-data field: beforeF7Select, then the filter and the records it lets through. */
    private static void f7(FormView v, String field, int row) {
        DynamicProperty prop = (DynamicProperty) v.getModel().getProperty(field);
        if (row < 0 && prop.getParent() != v.getModel().getDataEntityType()) {
            row = v.getModel().getEntryCurrentRowIndex(prop.getParent().getName());
        }
        BasedataEdit edit = v.getControl(field);
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : ((BasedataProp) prop).getBaseEntityId());
        param.setLookUp(true);
        param.setMultiSelect(prop instanceof MulBasedataProp);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, param);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
            if (e.isCancel()) {
                return;
            }
        }
        ListShowParameter shown = (ListShowParameter) e.getFormShowParameter();
        ListView list = new ListView(shown, FormMeta.get(shown.getBillFormId()), v);
        list.setPicker(v, field, Math.max(row, 0), e.getCustomQFilters());
        if (list.open()) {
            printList(list);
        }
    }

    private static void printList(AbstractListView list) {
        List<QFilter> filters = list.filters();
        Host.print("filter: " + (filters.isEmpty() ? "none" : String.join("; ", filters.stream().map(QFilter::toString).toList())));
        List<DynamicObject> rows = list.pageData();
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder("[" + i + "] " + rows.get(i).get("id"));
            for (String f : list.listFields()) {
                sb.append(' ').append(f).append('=').append(Values.format(rows.get(i).get(f)));
            }
            Host.print(sb.toString());
        }
    }

    private void print(List<String> t) throws IOException {
        String what = t.size() > 1 ? t.get(1) : "model";
        switch (what) {
            case "model":
                Host.print(fields(Host.active().getModel().getDataEntity()));
                return;
            case "entry":
                IDataModel m = Host.active().getModel();
                for (int i = 0; i < m.getEntryRowCount(t.get(2)); i++) {
                    DynamicObject row = m.getEntryRowEntity(t.get(2), i);
                    Host.print("[" + i + "] " + (t.size() > 3 ? String.join(" ", t.subList(3, t.size()).stream()
                            .map(f -> f + "=" + Values.format(row.get(f))).toList()) : fields(row)));
                }
                return;
            case "list":
                printList((AbstractListView) Host.active());
                return;
            case "store":
                for (DynamicObject obj : Store.get().all(t.get(2))) {
                    if (t.size() < 4 || Values.format(obj.getPkValue()).equals(t.get(3))) {
                        printRecord(obj, "");
                    }
                }
                return;
            case "control":
                t.subList(2, t.size()).forEach(k -> Host.print(Host.active().getControl(k).describe()));
                return;
            case "cache":
                t.subList(2, t.size()).forEach(k -> Host.print(k + ": " + Host.active().getPageCache().get(k)));
                return;
            case "params":
                FormShowParameter p = Host.active().getFormShowParameter();
                Host.print(p.getFormId() + " caption=" + p.getCaption() + " " + JSON.toJSONString(p.getCustomParams()));
                return;
            case "tree":
                printTree(((TreeView) Host.active().getControl(t.get(2))).getRoots(), "");
                return;
            case "download":
                printWorkbook(Host.lastDownload());
                return;
            default:
                FormView v = Host.active();
                Object value = t.size() > 2 ? v.getModel().getValue(what, Integer.parseInt(t.get(2))) : v.getModel().getValue(what);
                Host.print(what + ": " + Values.format(value));
        }
    }

    /** Each non-empty row of each sheet: its cells joined by " | " (a line break as "\\n"), then each cell's comment. */
    private static void printWorkbook(Path file) throws IOException {
        try (Workbook book = WorkbookFactory.create(file.toFile(), null, true)) {
            for (Sheet sheet : book) {
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    List<String> notes = new ArrayList<>();
                    for (Cell cell : row) {
                        cells.add(cell.toString().replace("\r\n", "\\n").replace("\n", "\\n"));
                        if (cell.getCellComment() != null) {
                            notes.add(cell.getColumnIndex() + ": " + cell.getCellComment().getString().getString().replace("\r\n", "\\n"));
                        }
                    }
                    Host.print("[" + row.getRowNum() + "] " + String.join(" | ", cells));
                    notes.forEach(n -> Host.print("  note " + n));
                }
            }
        }
    }

    private static void printTree(List<TreeNode> nodes, String indent) {
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            Host.print(indent + n.getId() + " " + n.getText());
            printTree(n.getChildren(), indent + "  ");
        }
    }

    private static void printRecord(DynamicObject obj, String indent) {
        Host.print(indent + fields(obj));
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                List<DynamicObject> rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    Host.print(indent + "  " + p.getName() + "[" + i + "]");
                    printRecord(rows.get(i), indent + "    ");
                }
            }
        }
    }

    /** "name=value" for each plain and reference field of a record, in metadata order. */
    private static String fields(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                parts.add(p.getName() + "=" + Values.format(obj.get(p.getName())));
            }
        }
        return String.join(" ", parts);
    }
}
