// Stand-in for the host platform: resource lookup returns the text it is given.
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text as given (there is one language here); with arguments, they fill its %s places. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
