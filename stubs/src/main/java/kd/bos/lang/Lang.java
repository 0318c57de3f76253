// Stand-in for the host platform: the languages of a session.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
