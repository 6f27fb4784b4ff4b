/*
 * Returns a bill number string on each call to getNumber.
 */
package kd.fi.cal.business.builder;

/**
 * 单据编号生成器，构建核算成本记录时取编号
 */
public interface IBillNoGenerator {

    String getNumber();
}
