// Stand-in for the host platform: how serious an operation's message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
