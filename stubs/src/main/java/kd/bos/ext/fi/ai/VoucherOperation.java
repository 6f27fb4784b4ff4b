/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.ext.fi.ai;

/** What happened to a voucher made from bills, told to the bills' write-back plug-in. */
public enum VoucherOperation {
    Create("1"), Delete("2");

    private final String value;

    VoucherOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
