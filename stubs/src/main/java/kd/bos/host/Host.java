// Stand-in for the host platform: the session. It keeps the open forms (the last one is active),
// what has been printed, and the confirm box waiting for an answer.
package kd.bos.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;

public class Host {
    static {
        // The platform's JSON library (fastjson 1) reads a JSON object's keys as text, numbers too.
        JSON.DEFAULT_PARSER_FEATURE |= Feature.NonStringKeyAsString.mask;
    }

    private static final List<String> OUT = new ArrayList<>();
    private static final List<FormView> VIEWS = new ArrayList<>();
    private static int pageSeq;
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static FormView closingView;
    private static FormView inView;
    private static Path lastDownload;
    private static volatile long commandStart;

    public static void reset() {
        Store.reset();
        RequestContext.reset();
        MutexHelper.reset();
        LocalMemoryCache.reset();
        OUT.clear();
        VIEWS.clear();
        pageSeq = 0;
        confirmView = null;
        confirmListener = null;
        closingView = null;
        inView = null;
        lastDownload = null;
    }

    /** A file the user downloads: its name prints; the console's `print download` shows its content. */
    public static void download(Path file) {
        lastDownload = file;
        print("download: " + file.getFileName());
    }

    public static Path lastDownload() {
        return lastDownload;
    }

    /** A console command starts: the clock read from now until it ends is the command's "now". */
    public static void commandStarts() {
        commandStart = System.currentTimeMillis();
    }

    /** Whether the time was read from the clock while the current command ran (a filter prints it as `now`). */
    public static boolean isNow(java.util.Date d) {
        return commandStart > 0 && d.getTime() >= commandStart && d.getTime() <= System.currentTimeMillis();
    }

    public static synchronized void print(String text) {
        for (String line : String.valueOf(text).split("\r?\n")) {
            OUT.add(line);
        }
    }

    public static synchronized List<String> takeOutput() {
        List<String> lines = new ArrayList<>(OUT);
        OUT.clear();
        return lines;
    }

    public static String newPageId() {
        return "page" + (++pageSeq);
    }

    /** Opens a form, or the list of a bill form, for the user or as the child of a form. */
    public static FormView open(FormShowParameter param, FormView parent) {
        FormView view;
        if (param instanceof ListShowParameter) {
            FormMeta own = FormMeta.get(((ListShowParameter) param).getBillFormId());
            if (param.getAppId() == null) {
                param.setAppId(own.json.getString("app"));
            }
            // A list form of another form's records has that form's list plug-ins, unless it declares its own.
            FormMeta meta = own.json.getString("listOf") == null ? own : FormMeta.get(own.json.getString("listOf"));
            meta = meta == own || !own.json.containsKey("listPlugins") ? meta : meta.withListPlugins(own.listPlugins);
            view = TreeListView.isTreeList(meta) ? new TreeListView((ListShowParameter) param, meta, parent)
                    : new ListView((ListShowParameter) param, meta, parent);
        } else {
            FormMeta meta = FormMeta.orBare(param.getFormId());
            view = new FormView(param, meta, parent, meta.plugins);
        }
        if (param.getAppId() == null) {
            param.setAppId(view.getMeta().json.getString("app"));
        }
        return view.open() ? view : null;
    }

    public static synchronized void register(FormView view) {
        VIEWS.add(view);
    }

    public static synchronized void unregister(FormView view) {
        VIEWS.remove(view);
    }

    /** The form the user works in: the last one opened, not counting forms shown inside another's page. */
    public static FormView active() {
        if (inView != null) {
            return inView;
        }
        for (int i = VIEWS.size() - 1; i >= 0; i--) {
            if (!VIEWS.get(i).isEmbedded()) {
                return VIEWS.get(i);
            }
        }
        throw new IllegalStateException("no form is open");
    }

    /** The forms shown inside the view's page. */
    public static List<FormView> embeddedIn(FormView view) {
        return VIEWS.stream().filter(v -> v.isEmbedded() && v.getParentView() == view).toList();
    }

    /** Makes the user work in a form shown inside the active one's page (its container key), or again in the page (null). */
    public static void workIn(String containerKey) {
        inView = null;
        if (containerKey != null) {
            FormView page = active();
            inView = embeddedIn(page).stream().filter(v -> containerKey.equals(v.getFormShowParameter().getOpenStyle().getTargetKey()))
                    .findFirst().orElseThrow(() -> new IllegalStateException("no form shown in " + containerKey));
        }
    }

    public static synchronized FormView page(String pageId) {
        for (FormView v : VIEWS) {
            if (v.getPageId().equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    public static void confirm(FormView view, String message, ConfirmCallBackListener listener) {
        print("confirm: " + message);
        confirmView = view;
        confirmListener = listener;
    }

    /** A close that waits for the user to accept losing changes. */
    public static void pendClose(FormView view) {
        closingView = view;
    }

    public static void answer(MessageBoxResult result) {
        if (closingView != null) {
            FormView view = closingView;
            closingView = null;
            if (result == MessageBoxResult.Yes || result == MessageBoxResult.OK) {
                view.forceClose();
            }
            return;
        }
        if (confirmListener == null) {
            throw new IllegalStateException("no confirm is waiting");
        }
        ConfirmCallBackListener listener = confirmListener;
        FormView view = confirmView;
        confirmListener = null;
        confirmView = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }
}
