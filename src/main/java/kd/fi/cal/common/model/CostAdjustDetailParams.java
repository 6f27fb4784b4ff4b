/*
 * Holds one cost sub-element detail line of a cost adjustment entry: the entry, cost element,
 * sub-element, adjustment amount and a map of amounts per difference type. Difference amounts are
 * keyed by the lower-case codes of DIFF_TYPES. They are set either by position through the varargs
 * constructor or one by one through setDiffAmt, and are read back through getDiffAmt.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 成本调整单/标准成本差异单分录下成本子要素明细行的参数：分录、成本要素、成本子要素、调整金额及各差异类型金额
 */
public class CostAdjustDetailParams {

    /** 差异类型编码（小写），差异字段为 "diff_" + 编码、明细字段为 "ddiff_" + 编码，顺序同构造参数 */
    public static final String[] DIFF_TYPES = {"g", "h", "k", "p", "q", "r", "m", "s", "t", "c", "x", "w", "y"};

    private Long entryid;
    private Long costElementId;
    private Long costSubElementId;
    /**
     * Defaults to zero for the no-argument constructor; the full constructor replaces it with
     * whatever value is passed.
     */
    private BigDecimal adjustAmt = BigDecimal.ZERO;
    private final Map<String, BigDecimal> diffAmts = new LinkedHashMap<>(16);

    public CostAdjustDetailParams() {
    }

    /**
     * @param diffs 各差异类型金额，顺序同 DIFF_TYPES（g,h,k,p,q,r,m,s,t,c,x,w,y）
     */
    public CostAdjustDetailParams(Long entryid, Long costElementId, Long costSubElementId, BigDecimal adjustAmt,
            BigDecimal... diffs) {
        this.entryid = entryid;
        this.costElementId = costElementId;
        this.costSubElementId = costSubElementId;
        this.adjustAmt = adjustAmt;
        // Both bounds apply: with 3 diffs only g, h and k are set and the rest read as zero, while
        // with 15 diffs the last two have no code and are dropped.
        for (int i = 0; i < diffs.length && i < DIFF_TYPES.length; i++) {
            diffAmts.put(DIFF_TYPES[i], diffs[i]);
        }
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public void setCostElementId(Long costElementId) {
        this.costElementId = costElementId;
    }

    public Long getCostSubElementId() {
        return costSubElementId;
    }

    public void setCostSubElementId(Long costSubElementId) {
        this.costSubElementId = costSubElementId;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    /**
     * 差异类型（如 "K" 或 "k"）的金额，未设置时为 0
     */
    public BigDecimal getDiffAmt(String diffType) {
        // Keys are always stored lower-case, so "K" and "k" hit the same entry; a null diffType
        // throws NullPointerException here and in setDiffAmt.
        BigDecimal amt = diffAmts.get(diffType.toLowerCase());
        return amt == null ? BigDecimal.ZERO : amt;
    }

    public void setDiffAmt(String diffType, BigDecimal amt) {
        diffAmts.put(diffType.toLowerCase(), amt);
    }
}
