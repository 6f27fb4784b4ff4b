/*
 * Holds one FIFO balance record: the remaining quantity, cost and unit cost, plus ids, dates, bill
 * number and entry sequence that identify where the balance came from. It is a plain mutable
 * holder with getters and setters and no logic. Its fields are package-private, so code in this
 * package can read or set them without the accessors.
 */
package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Every field except balentryseq is an object type and stays null until it is set; balentryseq is
 * a primitive int and defaults to 0.
 */
public class FiFoSelfBalInfo {
    //入库成本核算期初结存id
    Long balid;
    //数量
    BigDecimal endqty;
    //成本
    BigDecimal endcost ;
    //单价
    BigDecimal endunitcost; 
    //成本核算单id
    Long calrptid;
    //成本校验单的业务日期
    Date balbizdate;
    //审核日期
    Date balauditdate;
    //记录创建入库结存的单据编号
    String balbillno;
    //记录创建入库结存时原单据的分录序号
    int balentryseq;
    //成本校验单的分录id
    Long balentryid;
    //成本子要素id
    Long costsubelement;
	public Long getBalid() {
		return balid;
	}
	public void setBalid(Long balid) {
		this.balid = balid;
	}
	public BigDecimal getEndqty() {
		return endqty;
	}
	public void setEndqty(BigDecimal endqty) {
		this.endqty = endqty;
	}
	public BigDecimal getEndcost() {
		return endcost;
	}
	public void setEndcost(BigDecimal endcost) {
		this.endcost = endcost;
	}
	public BigDecimal getEndunitcost() {
		return endunitcost;
	}
	public void setEndunitcost(BigDecimal endunitcost) {
		this.endunitcost = endunitcost;
	}
	public Long getCalrptid() {
		return calrptid;
	}
	public void setCalrptid(Long calrptid) {
		this.calrptid = calrptid;
	}
	public Date getBalbizdate() {
		return balbizdate;
	}
	public void setBalbizdate(Date balbizdate) {
		this.balbizdate = balbizdate;
	}
	public Date getBalauditdate() {
		return balauditdate;
	}
	public void setBalauditdate(Date balauditdate) {
		this.balauditdate = balauditdate;
	}
	public String getBalbillno() {
		return balbillno;
	}
	public void setBalbillno(String balbillno) {
		this.balbillno = balbillno;
	}
	/**
	 * Returns 0 when no entry sequence was ever set, because the primitive field cannot hold null.
	 */
	public int getBalentryseq() {
		return balentryseq;
	}
	public void setBalentryseq(int balentryseq) {
		this.balentryseq = balentryseq;
	}
	public Long getBalentryid() {
		return balentryid;
	}
	public void setBalentryid(Long balentryid) {
		this.balentryid = balentryid;
	}
	public Long getCostsubelement() {
		return costsubelement;
	}
	public void setCostsubelement(Long costsubelement) {
		this.costsubelement = costsubelement;
	}
}
