/* Stand-in for the host platform: StringUtils. */
package kd.bos.config.client.util;

public class StringUtils extends kd.bos.util.StringUtils {
}
