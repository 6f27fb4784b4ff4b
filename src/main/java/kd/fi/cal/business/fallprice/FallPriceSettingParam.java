/*
 * Carries one fall-price setting's provisioning options as a serializable bean with plain getters
 * and setters and no validation.
 */
package kd.fi.cal.business.fallprice;

import java.io.Serializable;

/**
 * 一个跌价准备设置（cal_fallprice_setting）的计提参数
 */
public class FallPriceSettingParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long settingId;
    /**
     * Setting name; the field and accessor spelling stay as written, so callers use getSeetingName
     * and setSeetingName.
     */
    private String seetingName;
    /** 计提方式：material 按物料，materialgroup 按物料分组，warehousegroup 按仓库分组组合 */
    private String extractWay;
    /** 设置维度 */
    private String[] curDims = new String[0];
    /** 计提维度 */
    private String[] provDims = new String[0];
    /** 库龄分段的最大库龄（天） */
    private int maxAge;
    /** 是否按保质期（过期日期）计提 */
    private boolean enableShelfLife;
    /** 币别金额精度 */
    private int currencyAmtPrecision = 2;
    /** 物料分组标准 */
    private Long mGS;
    /** 不计算库龄的单据，格式：单据类型id:业务类型id,... */
    private String noCalAgeBills;

    public Long getSettingId() {
        return settingId;
    }

    public void setSettingId(Long settingId) {
        this.settingId = settingId;
    }

    public String getSeetingName() {
        return seetingName;
    }

    public void setSeetingName(String seetingName) {
        this.seetingName = seetingName;
    }

    public String getExtractWay() {
        return extractWay;
    }

    public void setExtractWay(String extractWay) {
        this.extractWay = extractWay;
    }

    /**
     * Returns the array itself, not a copy, so caller changes show up here; the default is an
     * empty array, but passing null to the setter makes it null.
     */
    public String[] getCurDims() {
        return curDims;
    }

    public void setCurDims(String[] curDims) {
        this.curDims = curDims;
    }

    /**
     * Same sharing and null rules as getCurDims.
     */
    public String[] getProvDims() {
        return provDims;
    }

    public void setProvDims(String[] provDims) {
        this.provDims = provDims;
    }

    /**
     * Reads 0 when never set.
     */
    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public boolean getEnableShelfLife() {
        return enableShelfLife;
    }

    public void setEnableShelfLife(boolean enableShelfLife) {
        this.enableShelfLife = enableShelfLife;
    }

    /**
     * Reads 2 decimal places unless set.
     */
    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    /**
     * Boxed, so null when no grouping standard was set.
     */
    public Long getMGS() {
        return mGS;
    }

    public void setMGS(Long mGS) {
        this.mGS = mGS;
    }

    /**
     * Raw text in the documented billtype:biztype,... form; nothing here parses or checks it.
     */
    public String getNoCalAgeBills() {
        return noCalAgeBills;
    }

    public void setNoCalAgeBills(String noCalAgeBills) {
        this.noCalAgeBills = noCalAgeBills;
    }
}
