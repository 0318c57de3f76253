/*
 * Confirmation popup. When created, it wraps the caller's "content" custom parameter in a styled
 * div and shows it in the "fcontent" HTML control. Clicking "confirm" sets a flag and closes the
 * view. On close, if the flag is set and a parent view exists, it invokes the parent's "view"
 * operation, sends that action to the parent, and then resets the flag.
 */
package kd.bd.mpdm.formplugin.batchmaintain;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeClosedEvent;

/**
 * 批量维护确认弹窗
 */
public class BatchMaintainConfrimPlugin extends AbstractBasePlugIn {

    public static final String html_pre = "<div style=\"text-align: center; \n" + "    font-size: 16px;\n"
			+ "    color: #828282;\n" + "    line-height: 28px;\n" + "    min-height: 57px;\n"
			+ "    max-height: 112px;\n" + "    overflow-x: hidden;\n" + "    overflow-y: auto;\n"
			+ "    word-wrap: break-word;\">";

	public static final String html_suffix = "</div>";

	/**
	 * Only the confirm click sets this flag, and only beforeClosed reads it, so closing the popup
	 * any other way skips the parent's "view" operation.
	 */
	private boolean confirmed = false;

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Html html = this.getControl("fcontent");
		// The content is inserted as-is between the prefix and suffix, so any HTML markup it
		// contains is rendered.
		html.setConent(html_pre + parameter.getCustomParam("content") + html_suffix);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "confirm" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("confirm".equals(key)) {
			this.confirmed = true;
			this.getView().close();
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (this.confirmed) {
			try {
				IFormView parentView = getView().getParentView();
				if (parentView == null) {
					return;
				}
				parentView.invokeOperation("view");
				// Sends the parent view's queued actions, including the one just invoked, along
				// with this popup's response so the parent page receives them.
				getView().sendFormAction(parentView);
			} finally {
				// Runs after the early return as well, so the flag is cleared even when there is
				// no parent view.
				this.confirmed = false;
			}
		}
	}
}
