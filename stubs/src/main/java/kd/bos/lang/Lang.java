// Stand-in for the host platform: the session's language (always Chinese here).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
