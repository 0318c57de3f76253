// Stand-in for the host platform: the session. It keeps the open forms (the last one is active),
// what has been printed, and the confirm box waiting for an answer.
package kd.bos.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

public class Host {
    private static final List<String> OUT = new ArrayList<>();
    private static final List<FormView> VIEWS = new ArrayList<>();
    private static int pageSeq;
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;
    private static FormView closingView;
    private static Path lastDownload;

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

    public static synchronized void print(String text) {
        for (String line : String.valueOf(text).split("\n")) {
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
            view = new ListView((ListShowParameter) param, FormMeta.get(((ListShowParameter) param).getBillFormId()), parent);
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

    public static FormView active() {
        if (VIEWS.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return VIEWS.get(VIEWS.size() - 1);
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
