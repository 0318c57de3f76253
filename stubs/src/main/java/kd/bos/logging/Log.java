// Stand-in for the host platform: a logger; what it logs goes to standard error, not to the user.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(Throwable e) {
        System.err.println(name + ": " + e);
    }

    public void error(String message) {
        System.err.println(name + ": " + message);
    }

    public void error(String message, Throwable e) {
        System.err.println(name + ": " + message + " " + e);
    }

    public void debug(String message) {
    }
}
