/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** A text in several languages; here the one language is the default one ("zh_CN"). */
public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        return get(DEFAULT);
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
