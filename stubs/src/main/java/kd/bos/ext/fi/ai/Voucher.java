/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.ext.fi.ai;

/** The voucher made from a bill, as the voucher write-back plug-ins see it. */
public class Voucher {

    private final Long id;
    private final String voucherNo;

    public Voucher(Long id, String voucherNo) {
        this.id = id;
        this.voucherNo = voucherNo;
    }

    public Long getId() {
        return id;
    }

    public String getVoucherNo() {
        return voucherNo;
    }
}
