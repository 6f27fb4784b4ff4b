/*
 * Holds the preset bill type id of the initial accounting bill.
 */
package kd.fi.cal.common.constant;

/**
 * 核算单据的预置单据类型（bos_billtype）id
 */
public class BillTypeConstants {

    /** 初始核算单 cal_initbill 的单据类型 */
    public static final Long INITCAL_BILL = 100000000000000301L;

    private BillTypeConstants() {
    }
}
