/* Stand-in for the host platform: StringUtils. */
package kd.bos.config.client.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
