/* Stand-in for the host platform: StringUtils. */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String join(Object[] items, char separator) {
        return kd.bos.util.StringUtils.join(Arrays.asList(items), String.valueOf(separator));
    }
}
