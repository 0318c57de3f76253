// Stand-in for the host platform: a toolbar, with its item-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    /** The keys of the items, in order (a list's toolbar starts with the list template's). */
    private final List<String> items = new ArrayList<>();

    public Toolbar(String... items) {
        this.items.addAll(Arrays.asList(items));
    }

    /** Inserts items (as BarItemAp.createControl gives them) at an index, kept within the toolbar. */
    public void insertControls(int index, List<Map<String, Object>> controls) {
        int at = Math.max(0, Math.min(index, items.size()));
        for (Map<String, Object> c : controls) {
            items.add(at++, String.valueOf(c.get("key")));
        }
    }

    public void deleteControls(String[] keys) {
        items.removeAll(Arrays.asList(keys));
    }

    @Override
    public String describe() {
        return super.describe() + (items.isEmpty() ? "" : " items " + items);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
