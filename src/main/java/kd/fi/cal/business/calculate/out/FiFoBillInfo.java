package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class FiFoBillInfo {

	// 成本校验单ID
	private long billId;
	// 成本校验单的分录ID
	private long billEntryId;
	// 记录成本校验单的业务日期
	private Date bizDate;
	// 记录成本校验单的审核日期
	private Date auditDate;
	// 记录成本校验单的单据编号
	private String billNo;
	private long calOrgId;
	// 记录成本校验单的分录序号
	private int entrySeq;
	// 记录成本校验单的数量
	private BigDecimal qty = BigDecimal.ZERO;
	// 记录成本校验单的成本
	private BigDecimal cost = BigDecimal.ZERO;
	// 记录成本校验单计算单价
	private BigDecimal price = BigDecimal.ZERO;
	//出入队类型(01入库；02 调整)
	private String queueType;
	//真实入库=1，生产倒冲入库=-1，
	//红冲=-1，
	//真实出库=-1,销售倒冲出库=1，
	//取消出库=1
	private BigDecimal signnum;
	//01正常；02红冲；03逆操作
	private BigDecimal opType;
	private int qtyPrecision;
	private int amtPrecision;
	
	private long currencyId;
	private long baseUnitId;
	private long materialId;
	private String materialName;
	private String materialNum;
	private int displayPricePrecision;
	
	private int pricePrecision;
	
	private String billTypeNum;
	private String billTypeName;
	
	private long costRecordEntryId;
	private long calEntryId;
	
	private long detailId;
	
	private long costElementId;
	private long costSubElementId;
	
	private boolean present;
	
	private boolean inventoryTx_ZeroCost;
	
	private BigDecimal materialCost;
	private BigDecimal fee;
	private BigDecimal processCost;
	private BigDecimal manufactureCost;
	private BigDecimal resource;
	
	private Set<String> priceTypeNames = new HashSet<>(16);
	private Set<String> priceTypes= new HashSet<>(16);
	private String bizEntityObject;
	private String key;
	private Long bizBillId;
	private long biztypeId;
	
	public long getBiztypeId() {
		return biztypeId;
	}

	public void setBiztypeId(long biztypeId) {
		this.biztypeId = biztypeId;
	}

	private long costAccountId;
	
	public String getQueueType() {
		return queueType;
	}

	public void setQueueType(String queueType) {
		this.queueType = queueType;
	}

	public BigDecimal getSignnum() {
		return signnum;
	}

	public void setSignnum(BigDecimal signnum) {
		this.signnum = signnum;
	}

	public BigDecimal getOpType() {
		return opType;
	}

	public void setOpType(BigDecimal opType) {
		this.opType = opType;
	}

	public int getQtyPrecision() {
		return qtyPrecision;
	}

	public void setQtyPrecision(int qtyPrecision) {
		this.qtyPrecision = qtyPrecision;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}

	/**
	 * @return the billId
	 */
	public long getBillId() {
		return billId;
	}

	/**
	 * @param billId
	 *            the billId to set
	 */
	public void setBillId(long billId) {
		this.billId = billId;
	}

	/**
	 * @return the billEntryId
	 */
	public long getBillEntryId() {
		return billEntryId;
	}

	/**
	 * @param billEntryId
	 *            the billEntryId to set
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
	 * @param bizDate
	 *            the bizDate to set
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
	 * @param auditDate
	 *            the auditDate to set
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
	 * @param billNo
	 *            the billNo to set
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
	 * @param entrySeq
	 *            the entrySeq to set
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
	 * @param qty
	 *            the qty to set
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
	 * @param cost
	 *            the cost to set
	 */
	public void setCost(BigDecimal cost) {
		this.cost = cost;
	}

	/**
	 * @return the currencyId
	 */
	public long getCurrencyId() {
		return currencyId;
	}

	/**
	 * @param currencyId the currencyId to set
	 */
	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	/**
	 * @return the baseUnitId
	 */
	public long getBaseUnitId() {
		return baseUnitId;
	}

	/**
	 * @param baseUnitId the baseUnitId to set
	 */
	public void setBaseUnitId(long baseUnitId) {
		this.baseUnitId = baseUnitId;
	}

	/**
	 * @return the materialId
	 */
	public long getMaterialId() {
		return materialId;
	}

	/**
	 * @param materialId the materialId to set
	 */
	public void setMaterialId(long materialId) {
		this.materialId = materialId;
	}

	/**
	 * @return the displayPricePrecision
	 */
	public int getDisplayPricePrecision() {
		return displayPricePrecision;
	}

	/**
	 * @param displayPricePrecision the displayPricePrecision to set
	 */
	public void setDisplayPricePrecision(int displayPricePrecision) {
		this.displayPricePrecision = displayPricePrecision;
	}

	/**
	 * @return the pricePrecision
	 */
	public int getPricePrecision() {
		return pricePrecision;
	}

	/**
	 * @param pricePrecision the pricePrecision to set
	 */
	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	/**
	 * @return the billTypeNum
	 */
	public String getBillTypeNum() {
		return billTypeNum;
	}

	/**
	 * @param billTypeNum the billTypeNum to set
	 */
	public void setBillTypeNum(String billTypeNum) {
		this.billTypeNum = billTypeNum;
	}

	/**
	 * @return the billTypeName
	 */
	public String getBillTypeName() {
		return billTypeName;
	}

	/**
	 * @param billTypeName the billTypeName to set
	 */
	public void setBillTypeName(String billTypeName) {
		this.billTypeName = billTypeName;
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

	/**
	 * @return the costRecordEntryId
	 */
	public long getCostRecordEntryId() {
		return costRecordEntryId;
	}

	/**
	 * @param costRecordEntryId the costRecordEntryId to set
	 */
	public void setCostRecordEntryId(long costRecordEntryId) {
		this.costRecordEntryId = costRecordEntryId;
	}

	/**
	 * @return the calEntryId
	 */
	public long getCalEntryId() {
		return calEntryId;
	}

	/**
	 * @param calEntryId the calEntryId to set
	 */
	public void setCalEntryId(long calEntryId) {
		this.calEntryId = calEntryId;
	}

	/**
	 * @return the detailId
	 */
	public long getDetailId() {
		return detailId;
	}

	/**
	 * @param detailId the detailId to set
	 */
	public void setDetailId(long detailId) {
		this.detailId = detailId;
	}

	/**
	 * @return the costElementId
	 */
	public long getCostElementId() {
		return costElementId;
	}

	/**
	 * @param costElementId the costElementId to set
	 */
	public void setCostElementId(long costElementId) {
		this.costElementId = costElementId;
	}

	/**
	 * @return the costSubElementId
	 */
	public long getCostSubElementId() {
		return costSubElementId;
	}

	/**
	 * @param costSubElementId the costSubElementId to set
	 */
	public void setCostSubElementId(long costSubElementId) {
		this.costSubElementId = costSubElementId;
	}

	public boolean isInvTxZeroCost() {
		return inventoryTx_ZeroCost;
	}

	public void setInvTxZeroCost(boolean zeroCost) {
		this.inventoryTx_ZeroCost = zeroCost;
	}

	public boolean isHasRecentCost() {
		return hasRecentCost;
	}

	public void setHasRecentCost(boolean hasRecentCost) {
		this.hasRecentCost = hasRecentCost;
	}

	private boolean hasRecentCost;

	public long getCalOrgId() {
		return calOrgId;
	}

	public void setCalOrgId(long calOrgId) {
		this.calOrgId = calOrgId;
	}
	
	private String costpricesource;

	public String getCostpricesource() {
		return costpricesource;
	}

	public void setCostpricesource(String costpricesource) {
		this.costpricesource = costpricesource;
	}

	/* （非 Javadoc）
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		return detailId == ((FiFoBillInfo) obj).getDetailId();
	}

	/* （非 Javadoc）
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Long.valueOf(detailId).hashCode();
	}

	/**
	 * @return the present
	 */
	public boolean isPresent() {
		return present;
	}

	/**
	 * @param present the present to set
	 */
	public void setPresent(boolean present) {
		this.present = present;
	}

	/**
	 * @return the materialName
	 */
	public String getMaterialName() {
		return materialName;
	}

	/**
	 * @param materialName the materialName to set
	 */
	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	/**
	 * @return the materialNum
	 */
	public String getMaterialNum() {
		return materialNum;
	}

	/**
	 * @param materialNum the materialNum to set
	 */
	public void setMaterialNum(String materialNum) {
		this.materialNum = materialNum;
	}

	/**
	 * @return the materialCost
	 */
	public BigDecimal getMaterialCost() {
		return materialCost;
	}

	/**
	 * @param materialCost the materialCost to set
	 */
	public void setMaterialCost(BigDecimal materialCost) {
		this.materialCost = materialCost;
	}

	/**
	 * @return the fee
	 */
	public BigDecimal getFee() {
		return fee;
	}

	/**
	 * @param fee the fee to set
	 */
	public void setFee(BigDecimal fee) {
		this.fee = fee;
	}

	/**
	 * @return the processCost
	 */
	public BigDecimal getProcessCost() {
		return processCost;
	}

	/**
	 * @param processCost the processCost to set
	 */
	public void setProcessCost(BigDecimal processCost) {
		this.processCost = processCost;
	}

	/**
	 * @return the manufactureCost
	 */
	public BigDecimal getManufactureCost() {
		return manufactureCost;
	}

	/**
	 * @param manufactureCost the manufactureCost to set
	 */
	public void setManufactureCost(BigDecimal manufactureCost) {
		this.manufactureCost = manufactureCost;
	}

	/**
	 * @return the resource
	 */
	public BigDecimal getResource() {
		return resource;
	}

	/**
	 * @param resource the resource to set
	 */
	public void setResource(BigDecimal resource) {
		this.resource = resource;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Long getBizBillId() {
		return bizBillId;
	}

	public void setBizBillId(Long bizBillId) {
		this.bizBillId = bizBillId;
	}

	public String getBizEntityObject() {
		return bizEntityObject;
	}

	public void setBizEntityObject(String bizEntityObject) {
		this.bizEntityObject = bizEntityObject;
	}

	public Set<String> getPriceTypes() {
		return priceTypes;
	}

	public void addAllPriceTypes(Set<String> priceTypes) {
		this.priceTypes.addAll(priceTypes);
	}
	
	public void addPriceType(String priceType) {
		this.priceTypes.add(priceType);
	}

	public boolean isIgnoreZeroCost() {
		return ignoreZeroCost;
	}

	public void setIgnoreZeroCost(boolean ignoreZeroCost) {
		this.ignoreZeroCost = ignoreZeroCost;
	}

	private boolean ignoreZeroCost;

	public Set<String> getPriceTypeNames() {
		return priceTypeNames;
	}

	public void addAllPriceTypeNames(Set<String> priceTypeNames) {
		this.priceTypeNames.addAll(priceTypeNames);
	}
	public void addPriceTypeName(String priceTypeName) {
		this.priceTypeNames.add(priceTypeName);
	}

	public long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(long costAccountId) {
		this.costAccountId = costAccountId;
	}
	
	private String createType;

	public String getCreateType() {
		return createType;
	}

	public void setCreateType(String createType) {
		this.createType = createType;
	}
}
