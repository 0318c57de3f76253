// Stand-in for the host platform: a report's filter panel; search runs the report's query (this
// project has no report query plug-ins, so only the search itself shows).
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class ReportFilter extends Control {
    public void search() {
        Host.print("searched");
    }
}
