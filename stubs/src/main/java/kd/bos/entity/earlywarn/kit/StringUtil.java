// Stand-in for the host platform: string helpers.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
