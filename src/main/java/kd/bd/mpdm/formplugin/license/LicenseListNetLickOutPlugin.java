/*
 * Handles clicks on the "netaddress" hyperlink column of a list. The default link action is
 * cancelled, the clicked entry's address is read from mpdm_licensegroup by its entry primary key,
 * and the address is opened only if it matches a URL pattern; otherwise the user sees a format
 * message. Clicks on other fields keep the default behaviour.
 */
package kd.bd.mpdm.formplugin.license;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功能：许可分组列表中网址字段的超链接<br>
 */
public class LicenseListNetLickOutPlugin extends AbstractListPlugin{

    /**
     * Accepts http, https or ftp, then either a dotted IPv4 host with each part from 0 to 255 or a
     * domain ending in one of the listed top-level names or any two letters, followed by optional
     * path segments, a file name and query-like parts.
     */
    public static String regx = "(http|https|ftp)://(((((25[0-5])|(2[0-4]\\d)|(1\\d{2})|([1-9]?\\d))\\.){3}((25[0-5])" +
        "|(2[0-4]\\d)|(1\\d{2})|([1-9]?\\d)))|(([\\w-]+\\.)+(net|com|org|gov|edu|mil|info|travel|pro|museum|biz|[a-z]{2})))" +
        "(/[\\w\\-~#]+)*(/[\\w-]+\\.[\\w]{2,4})?([\\?=&%_]?[\\w-]+)*";
    /**
     * Compiled once at class load and reused for every click.
     */
    public static Pattern pattern = Pattern.compile(regx);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if("netaddress".equals(fieldName)){
            // Cancelling stops the default hyperlink handling, so only this handler reacts to the
            // address column.
            args.setCancel(true);
            args.getRowIndex();
            BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = evt.getCurrentRow();
            // The entry key identifies the clicked entry row rather than the bill header, which is
            // why the query below filters on entryentity.id.
            Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();
            if (entryPrimaryKeyValue == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("无法获取单据分录主键，请检查列表数据显示的准确性。", "LicenseListNetLickOutPlugin_2", "bd-mpdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            QFilter filter = new QFilter("entryentity.id", "=", entryPrimaryKeyValue);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("mpdm_licensegroup","entryentity.netaddress",new QFilter[]{filter});
            String address = dynamicObject.getString("entryentity.netaddress");

            //校验网址格式
            Matcher matcher = pattern.matcher(address);
            // matches() needs the whole address to fit the pattern, so an address without a scheme
            // prefix, or with leading spaces, is rejected and not opened.
            if(matcher.matches()){
                this.getView().openUrl(address);
            }else {
                String msg = ResManager.loadKDString("网址格式错误或内容不全，请检查网址是否带有http、https、ftp等协议",
                    "LicenseListNetLickOutPlugin_1", "bd-mpdm-formplugin", new Object[0]);
                this.getView().showMessage(msg);
            }
        }
    }
}
