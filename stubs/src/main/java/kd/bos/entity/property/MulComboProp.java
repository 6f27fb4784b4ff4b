/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** A multi-select drop-down field: the chosen values in one text, as ",A,B,". */
public class MulComboProp extends ComboProp {
}
