/* Stand-in for the host platform: ResManager, localised texts: the given text itself, {0}-style slots
 * filled from the params. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.lang.Lang;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... params) {
        return params == null || params.length == 0 || !text.matches("(?s).*\\{\\d+}.*") ? text : MessageFormat.format(text.replace("'", "''"), params);
    }

    public static String getLanguage() {
        return Lang.get().name();
    }
}
