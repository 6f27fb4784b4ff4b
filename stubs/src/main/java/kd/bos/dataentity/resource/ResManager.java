/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/**
 * Multi-language resources: no language packs are here, so the text in the code (the default
 * language) is the text shown; arguments, when given, are put in with MessageFormat.
 */
public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
