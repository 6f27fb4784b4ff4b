/*
 * Wraps one write-off source row read from a kd.bos.algo Row. It copies the unit, currency,
 * quantity, amount and bill identity columns, then classifies the row by calculation kind (0
 * purchase, 1 sales), bill type number and create type. That classification gives a target entity,
 * a counterparty type and one of four side flags. The strategies in this package read these rows
 * through the getters and keep resetting the current write-off base quantity and amount as they
 * split them. Every base-quantity change also recomputes the current write-off quantity in the
 * bill unit.
 */
package kd.fi.cal.business.extsysupgrade.easwriteoffrecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.algo.Row;

/**
 * 核销单组装类
 */
public class WriteOffBillRow {
    private Long unit = 0L;
    private Long baseunit = 0L;
    private BigDecimal exchangerate = BigDecimal.ONE;// 汇率
    private Long currency = 0L;
    private int currencyAmtprecision = 2;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal baseqty = BigDecimal.ZERO;
    private int unitprecision = 2;
    private int baseunitprecision = 2;
    private BigDecimal payableamount = BigDecimal.ZERO;
    /**
     * Stays empty when the bill type number matches no branch in the constructor, or when a 103
     * row's create type is in neither purchase set.
     */
    private String entity = "";// 单据类型

    private Date FBILLDATE = null;
    private String billno = null;
    private Long material = null;
    private String asstacttype = null;
    private Long asstact = 0L;
    private Long billid = 0L;
    private Long billentryid = 0L;

    /**
     * Open base quantity still to be written off. Its sign picks the positive or negative side
     * flag, and the strategies overwrite it as they consume it.
     */
    private BigDecimal curWriteoffBaseqty = BigDecimal.ZERO;// 当前参与核销的基本数量
    /**
     * Always derived from curWriteoffBaseqty through the qty/baseqty ratio; only the constructor
     * and setCurWriteoffBaseqty write it.
     */
    private BigDecimal curWriteoffQty = BigDecimal.ZERO;// 当前参与核销的数量
    private BigDecimal curWriteoffAmount = BigDecimal.ZERO;// 当前参与核销的金额

    /**
     * At most one of the four flags is set per row, and a row whose type number matches no branch
     * keeps all four false.
     */
    private boolean imPos = false;// 是否是来自明细模型正向记录
    private boolean imNeg = false;// 是否是来自明细模型负向记录

    private boolean aparPos = false; // 应收应付正向记录
    private boolean aparNeg = false; //应收应付负向记录

    /**
     * Columns are read by name, so the source Row must carry every column used here, including
     * FCALCULATEKIND, FCREATETYPE and FBILLTYPENUMBER.
     */
    public WriteOffBillRow(Row row) {
        this.unit = row.getLong("unit");
        this.baseunit = row.getLong("baseunit");
        this.currency = row.getLong("currency");
        this.currencyAmtprecision = row.getInteger("currencyamtprecision");
        this.exchangerate = row.getBigDecimal("exchangerate");
        this.qty = row.getBigDecimal("qty");
        this.baseqty = row.getBigDecimal("baseqty");
        this.payableamount = row.getBigDecimal("payableamount");
        this.curWriteoffBaseqty = row.getBigDecimal("FCURRWRITTENOFFQTY");
        this.FBILLDATE = row.getDate("FBILLDATE");
        this.billno = row.getString("billno");
        this.material = row.getLong("material");
        this.unitprecision = row.getInteger("unitprecision");
        this.baseunitprecision = row.getInteger("baseunitprecision");
        this.asstact = row.getLong("asstact");
        this.billid = row.getLong("billid");
        this.billentryid = row.getLong("billentryid");
        this.curWriteoffAmount = row.getBigDecimal("FCURRWRITTENOFFAMOUNT");
        // Converts base quantity to bill-unit quantity by the row's own qty/baseqty ratio, rounded
        // half-up to unitprecision. For example, qty 5, baseqty 10 and 4 open base units give
        // 4*5/10 = 2.00. A zero baseqty makes divide throw ArithmeticException.
        this.curWriteoffQty = curWriteoffBaseqty.multiply(qty).divide(baseqty,unitprecision, RoundingMode.HALF_UP);

        int FCALCULATEKIND = row.getInteger("FCALCULATEKIND");
        int FCREATETYPE = row.getInteger("FCREATETYPE");
        String FBILLTYPENUMBER = row.getString("FBILLTYPENUMBER");

        // 采购
        if (FCALCULATEKIND == 0) {
            // 明细模型
            if ("103".equals(FBILLTYPENUMBER)) {
                // 入库
                if (EASWriteoffRecordConstant.PURWRITEOFF_CREATETYPE.contains(FCREATETYPE)) {
                    this.entity = "im_purinbill";
                }
                // 委外入库
                else if (EASWriteoffRecordConstant.OSPURWRITEOFF_CREATETYPE.contains(FCREATETYPE)) {
                    this.entity = "im_ospurinbill";
                }
                // A zero open base quantity falls to the negative side, since only a signum above
                // zero counts as positive; the same holds in the other three branches.
                if (curWriteoffBaseqty.signum() > 0) {
                    this.imPos = true;
                } else {
                    this.imNeg = true;
                }

            }
            // 应付
            else if ("230".equals(FBILLTYPENUMBER)) {
                this.entity = "ap_finapbill";
                if (curWriteoffBaseqty.signum() > 0) {
                    this.aparPos = true;
                } else {
                    this.aparNeg = true;
                }
            }
            // Set for every purchase row even when the bill type number matched neither branch,
            // just as bd_customer is set for every sales row.
            this.asstacttype = "bd_supplier";
        }// 销售
         else if (FCALCULATEKIND == 1) {
            // 明细模型
            if ("102".equals(FBILLTYPENUMBER)) {
                this.entity = "im_saloutbill";
                if (curWriteoffBaseqty.signum() > 0) {
                    this.imPos = true;
                } else {
                    this.imNeg = true;
                }
            }
            // 应收
            else if ("330".equals(FBILLTYPENUMBER)) {
                this.entity = "ar_revcfmbill";
                if (curWriteoffBaseqty.signum() > 0) {
                    this.aparPos = true;
                } else {
                    this.aparNeg = true;
                }
            }
            this.asstacttype = "bd_customer";
        }

    }

    public boolean isImPos() {
        return imPos;
    }

    public boolean isImNeg() {
        return imNeg;
    }

    public boolean isAparPos() {
        return aparPos;
    }

    public boolean isAparNeg() {
        return aparNeg;
    }

    public Long getUnit() {
        return unit;
    }

    public Long getBaseunit() {
        return baseunit;
    }

    public BigDecimal getExchangerate() {
        return exchangerate;
    }

    public Long getCurrency() {
        return currency;
    }

    public int getCurrencyAmtprecision() {
        return currencyAmtprecision;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public BigDecimal getPayableamount() {
        return payableamount;
    }

    public String getEntity() {
        return entity;
    }

    public Date getFBILLDATE() {
        return FBILLDATE;
    }

    public String getBillno() {
        return billno;
    }

    public Long getMaterial() {
        return material;
    }

    public BigDecimal getCurWriteoffBaseqty() {
        return curWriteoffBaseqty;
    }

    /**
     * Keeps curWriteoffQty in step with the new base quantity, using the same ratio and rounding
     * as the constructor. The strategies rely on this when they load a portion into the row before
     * copying it out.
     */
    public void setCurWriteoffBaseqty(BigDecimal curWriteoffBaseqty) {
        this.curWriteoffBaseqty = curWriteoffBaseqty;
        this.curWriteoffQty = curWriteoffBaseqty.multiply(qty).divide(baseqty,unitprecision, RoundingMode.HALF_UP);
    }

    public int getUnitprecision() {
        return unitprecision;
    }

    public int getBaseunitprecision() {
        return baseunitprecision;
    }

    public BigDecimal getCurWriteoffQty() {
        return curWriteoffQty;
    }

    public BigDecimal getCurWriteoffAmount() {
        return curWriteoffAmount;
    }

    /**
     * Unlike the base-quantity setter, this recomputes nothing, so callers keep amount and
     * quantity consistent themselves.
     */
    public void setCurWriteoffAmount(BigDecimal curWriteoffAmount) {
        this.curWriteoffAmount = curWriteoffAmount;
    }

    public String getAsstacttype() {
        return asstacttype;
    }

    public Long getAsstact() {
        return asstact;
    }

    public Long getBillid() {
        return billid;
    }

    public Long getBillentryid() {
        return billentryid;
    }

}
