// Stand-in for the host platform: the search of a list's filter panel was clicked; the click carries the panel's values.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source) {
        this(source, new SearchClickEvent(source, new HashMap<>()));
    }

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        super(source);
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
