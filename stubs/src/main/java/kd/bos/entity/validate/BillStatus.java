/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.validate;

/** The status of a bill: A saved, B submitted, C audited. */
public enum BillStatus {
    A, B, C;
}
