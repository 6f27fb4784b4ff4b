/*
 * Describes one requisition (outsourcing issue) bill line inside a write-off adjustment, as held
 * in PurOmWfAdjustInfo's list. It pairs the line's identity (bill, entry, sequence) with the
 * write-off record entry it belongs to, along with the material, units and inventory scheme. It
 * also holds four current quantities, write-off and adjustment, each in both the bill unit and the
 * base unit. All fields are mutable, nullable wrappers with no defaults or validation.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 委外核销调整中的一行领料（委外出库）单据：调整类型、核销记录分录、本次核销数量与调整数量
 */
public class PurOmWfReqOutBillInfo {

    /**
     * Kept as a free string with no value check here, so callers must agree on the codes.
     */
    private String adjustType;
    private Long reqBillId;
    private String reqBillNo;
    private Long reqBillEntryId;
    private Integer reqBillEntrySeq;
    /**
     * The write-off record, and its entry, that this requisition line is linked to.
     */
    private Long recordId;
    private Long recordEntryId;
    private Long matId;
    /**
     * unitId and baseunitId separate the bill unit from the base unit; each quantity pair below
     * follows that split.
     */
    private Long unitId;
    private Long baseunitId;
    private Long invschemeId;
    /**
     * The line's own quantity, separate from the amounts written off or adjusted in this run.
     */
    private BigDecimal qty;
    /**
     * Quantity written off in this run, in the bill unit; crtWfBaseQty holds the same in the base
     * unit, and nothing in this class keeps the two consistent.
     */
    private BigDecimal crtWfQty;
    private BigDecimal crtWfBaseQty;
    /**
     * Adjustment quantity for this run, again as a bill-unit and base-unit pair.
     */
    private BigDecimal crtAdjustWfQty;
    private BigDecimal crtAdjustWfBaseQty;
    /**
     * Number and line sequence of the main bill, kept alongside the requisition line's own number
     * and sequence.
     */
    private String mainBillNum;
    private Integer mainBillEntrySeq;
    private Date bookDate;

    public String getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(String adjustType) {
        this.adjustType = adjustType;
    }

    public Long getReqBillId() {
        return reqBillId;
    }

    public void setReqBillId(Long reqBillId) {
        this.reqBillId = reqBillId;
    }

    public String getReqBillNo() {
        return reqBillNo;
    }

    public void setReqBillNo(String reqBillNo) {
        this.reqBillNo = reqBillNo;
    }

    public Long getReqBillEntryId() {
        return reqBillEntryId;
    }

    public void setReqBillEntryId(Long reqBillEntryId) {
        this.reqBillEntryId = reqBillEntryId;
    }

    public Integer getReqBillEntrySeq() {
        return reqBillEntrySeq;
    }

    public void setReqBillEntrySeq(Integer reqBillEntrySeq) {
        this.reqBillEntrySeq = reqBillEntrySeq;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public Long getRecordEntryId() {
        return recordEntryId;
    }

    public void setRecordEntryId(Long recordEntryId) {
        this.recordEntryId = recordEntryId;
    }

    public Long getMatId() {
        return matId;
    }

    public void setMatId(Long matId) {
        this.matId = matId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getBaseunitId() {
        return baseunitId;
    }

    public void setBaseunitId(Long baseunitId) {
        this.baseunitId = baseunitId;
    }

    public Long getInvschemeId() {
        return invschemeId;
    }

    public void setInvschemeId(Long invschemeId) {
        this.invschemeId = invschemeId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getCrtWfQty() {
        return crtWfQty;
    }

    public void setCrtWfQty(BigDecimal crtWfQty) {
        this.crtWfQty = crtWfQty;
    }

    public BigDecimal getCrtWfBaseQty() {
        return crtWfBaseQty;
    }

    public void setCrtWfBaseQty(BigDecimal crtWfBaseQty) {
        this.crtWfBaseQty = crtWfBaseQty;
    }

    public BigDecimal getCrtAdjustWfQty() {
        return crtAdjustWfQty;
    }

    public void setCrtAdjustWfQty(BigDecimal crtAdjustWfQty) {
        this.crtAdjustWfQty = crtAdjustWfQty;
    }

    public BigDecimal getCrtAdjustWfBaseQty() {
        return crtAdjustWfBaseQty;
    }

    public void setCrtAdjustWfBaseQty(BigDecimal crtAdjustWfBaseQty) {
        this.crtAdjustWfBaseQty = crtAdjustWfBaseQty;
    }

    public String getMainBillNum() {
        return mainBillNum;
    }

    public void setMainBillNum(String mainBillNum) {
        this.mainBillNum = mainBillNum;
    }

    public Integer getMainBillEntrySeq() {
        return mainBillEntrySeq;
    }

    public void setMainBillEntrySeq(Integer mainBillEntrySeq) {
        this.mainBillEntrySeq = mainBillEntrySeq;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }
}
