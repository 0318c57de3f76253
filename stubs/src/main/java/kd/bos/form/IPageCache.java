// Stand-in for the host platform: a per-view string cache.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();

    /** Every key with its value. */
    Map<String, String> getAll();
}
