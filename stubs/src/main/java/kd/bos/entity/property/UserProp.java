/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

/** A user field (basedata of bos_user). */
public class UserProp extends BasedataProp {
}
