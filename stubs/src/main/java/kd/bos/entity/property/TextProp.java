/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** A text field; it holds "" when it has no text (set to null too). */
public class TextProp extends FieldProp {

    public TextProp() {
        super(String.class, "");
    }

    protected TextProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }

    @Override
    public Object convert(Object value) {
        return value == null && propertyType == String.class ? "" : super.convert(value);
    }
}
