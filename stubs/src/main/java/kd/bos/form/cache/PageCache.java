// Stand-in for the host platform: the page cache of a shown form, reached by its page id (as a
// background task that has no view reaches it).
package kd.bos.form.cache;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.host.Host;

public class PageCache implements IPageCache {
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private IPageCache cache() {
        return Host.page(pageId).getPageCache();
    }

    @Override
    public String get(String key) {
        return cache().get(key);
    }

    @Override
    public void put(String key, String value) {
        cache().put(key, value);
    }

    @Override
    public void remove(String key) {
        cache().remove(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public Map<String, String> getAll() {
        return cache().getAll();
    }
}
