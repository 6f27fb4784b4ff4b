/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** A flexible (auxiliary) field: basedata of its flex entity. */
public class FlexProp extends BasedataProp {
}
