/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** A text field. */
public class TextProp extends FieldProp {

    public TextProp() {
        super(String.class, "");
    }

    protected TextProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }
}
