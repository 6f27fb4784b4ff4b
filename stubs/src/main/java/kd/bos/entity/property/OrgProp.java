/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** An organisation field (basedata of bos_org). */
public class OrgProp extends BasedataProp {
}
