/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.form.field;

/**
 * The form control that edits a text field. Controls belong to forms, which the stand-in does not
 * have: no entity property is one, so a test "is this property a text edit" answers no.
 */
public class TextEdit {
}
