package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.Date;

public class FiFoBalInfo {

	// 出库的成本核算期初
	private long balId;
	// 出库单对应成本校验单的分录ID
	private long billEntryId;
	// 记录成本校验单的业务日期
	private Date bizDate;
	// 记录成本校验单的审核日期
	private Date auditDate;
	// 记录创建入库/出库结存的单据编号
	private String billNo;
	// 记录创建入库/出库结存时原单据的分录序号
	private int entrySeq;
	// 数量
	private BigDecimal qty;
	// 成本
	private BigDecimal cost;
	// 单价
	private BigDecimal price;

	// 出库结存所属成本核算单
	private Long dbRptId;

	/**
	 * @return the balId
	 */
	public long getBalId() {
		return balId;
	}

	/**
	 * @param balId the balId to set
	 */
	public void setBalId(long balId) {
		this.balId = balId;
	}

	/**
	 * @return the billEntryId
	 */
	public long getBillEntryId() {
		return billEntryId;
	}

	/**
	 * @param billEntryId the billEntryId to set
	 */
	public void setBillEntryId(long billEntryId) {
		this.billEntryId = billEntryId;
	}

	/**
	 * @return the bizDate
	 */
	public Date getBizDate() {
		return bizDate;
	}

	/**
	 * @param bizDate the bizDate to set
	 */
	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}

	/**
	 * @return the auditDate
	 */
	public Date getAuditDate() {
		return auditDate;
	}

	/**
	 * @param auditDate the auditDate to set
	 */
	public void setAuditDate(Date auditDate) {
		this.auditDate = auditDate;
	}

	/**
	 * @return the billNo
	 */
	public String getBillNo() {
		return billNo;
	}

	/**
	 * @param billNo the billNo to set
	 */
	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	/**
	 * @return the entrySeq
	 */
	public int getEntrySeq() {
		return entrySeq;
	}

	/**
	 * @param entrySeq the entrySeq to set
	 */
	public void setEntrySeq(int entrySeq) {
		this.entrySeq = entrySeq;
	}

	/**
	 * @return the qty
	 */
	public BigDecimal getQty() {
		return qty;
	}

	/**
	 * @param qty the qty to set
	 */
	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	/**
	 * @return the cost
	 */
	public BigDecimal getCost() {
		return cost;
	}

	/**
	 * @param cost the cost to set
	 */
	public void setCost(BigDecimal cost) {
		this.cost = cost;
	}

	/**
	 * @return the price
	 */
	public BigDecimal getPrice() {
		return price;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public void setDbRptId(Long dbRptId) {
		this.dbRptId = dbRptId;
	}

	public Long getDbRptId() {
		return dbRptId;
	}
}
