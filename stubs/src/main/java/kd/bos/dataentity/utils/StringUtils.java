/* Stand-in for the host platform: StringUtils. */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;

public class StringUtils extends kd.bos.util.StringUtils {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String join(Object[] items, char separator) {
        return join(Arrays.asList(items), String.valueOf(separator));
    }
}
