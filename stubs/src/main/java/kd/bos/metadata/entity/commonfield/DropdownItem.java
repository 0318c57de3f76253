// Stand-in for the host platform: an item of a drop-down button.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class DropdownItem {
    private final String key;
    private final LocaleString title;

    public DropdownItem(String key, LocaleString title) {
        this.key = key;
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getTitle() {
        return title;
    }
}
