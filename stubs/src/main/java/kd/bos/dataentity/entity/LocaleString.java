// Stand-in for the host platform: a multi-language text, kept here in one language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    /**
     * The language is fixed to zh_CN in this stub, so every read and write goes to that key; the
     * host's LocaleString follows the current user's language instead.
     */
    private static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public String getLocaleValue() {
        return get(LOCALE);
    }

    public void setLocaleValue(String value) {
        put(LOCALE, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
