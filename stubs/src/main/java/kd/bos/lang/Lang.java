/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.lang;

/** The languages of the platform; the current one follows the JVM's default locale. */
public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        String tag = java.util.Locale.getDefault().toString();
        for (Lang lang : values()) {
            if (lang.name().equals(tag)) {
                return lang;
            }
        }
        return zh_CN;
    }
}
