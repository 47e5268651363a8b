/* Stand-in for the host platform: the settings file (the local user, account and org, app parameters and
 * switches of other apps), src/main/resources/settings.json unless the start names another. */
package kd.bos.host.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class Settings {
    private static volatile JsonNode root;
    private static File file;

    private Settings() {
    }

    /** Reads the settings from a file instead of the class path; call before the first use. */
    public static void use(String path) {
        file = new File(path);
        root = null;
    }

    public static JsonNode get() {
        if (root == null) {
            synchronized (Settings.class) {
                if (root == null) {
                    try (InputStream in = file != null ? new java.io.FileInputStream(file)
                            : Settings.class.getClassLoader().getResourceAsStream("settings.json")) {
                        root = in == null ? new ObjectMapper().createObjectNode() : new ObjectMapper().readTree(in);
                    } catch (IOException e) {
                        throw new IllegalStateException("bad settings: " + e.getMessage(), e);
                    }
                }
            }
        }
        return root;
    }

    /** A value of the settings as a plain Java value (Boolean, Long, BigDecimal, String), or null. */
    public static Object value(JsonNode v) {
        if (v == null || v.isNull() || v.isMissingNode()) {
            return null;
        }
        if (v.isBoolean()) {
            return v.booleanValue();
        }
        if (v.isIntegralNumber()) {
            return v.longValue();
        }
        return v.isNumber() ? v.decimalValue() : v.asText();
    }
}
