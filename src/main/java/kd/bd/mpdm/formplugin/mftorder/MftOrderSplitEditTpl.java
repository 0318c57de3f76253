/*
 * Edit form for order split bills that forwards its lifecycle, property, operation, callback and
 * F7 events to an AbstractOrderSplit strategy chosen by the view's entity id. initialize has to
 * run first because it creates the strategy that every other handler calls. Each call passes this
 * plugin, so the strategy can reach the view and model.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.EventObject;

import kd.bd.mpdm.business.ordersplit.AbstractOrderSplit;
import kd.bd.mpdm.business.ordersplit.OrderSplitFactory;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 拆分单编辑界面
 *
 */
public class MftOrderSplitEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener{
    /**
     * Set once in initialize and shared by every handler below.
     */
    private AbstractOrderSplit orderSplit;
	@Override
	public void initialize() {
		super.initialize();
    	// The factory picks the split logic from the form's entity id, so the behaviour depends on
    	// which form this plugin is attached to.
    	this.orderSplit = OrderSplitFactory.getOrderSplit(this.getView().getEntityId());
        this.orderSplit.initialize(this);
	}
    
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.orderSplit.registerListener(this, e);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.orderSplit.beforeBindData(this, e);
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	this.orderSplit.propertyChanged(this, e);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    	super.closedCallBack(e);
    	this.orderSplit.closedCallBack(this, e);
    }

    @Override 
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    	super.beforeDoOperation(e);
    	this.orderSplit.beforeDoOperation(this, e);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    	super.afterDoOperation(e);
    	orderSplit.afterDoOperation(this, e);
    }
	
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    	// Unlike the other handlers, this one does not call super first; the strategy alone
    	// handles the F7 selection.
    	this.orderSplit.beforeF7Select(this, evt);
    }
    
}
