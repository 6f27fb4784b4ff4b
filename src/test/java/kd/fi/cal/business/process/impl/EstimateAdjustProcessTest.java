/*
 * Checks REESTIMATE on payable bill 4201 against purchase receipt 1001 in two states. While the
 * receipt is unaudited, the action must fail and log the receipt number. After submit and audit,
 * it must create an audited cost adjustment for the price difference. The same data then feeds
 * EstimateAdjustInPurValidator.filterQueryData for two periods. purchaseRecords runs its query
 * again on each call, so each filter gets a fresh DataSet.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.service.CalBizService;

/**
 * 暂估应付重估（REESTIMATE）：按暂估应付单与采购入库的价差生成成本调整单；暂估调整过的入库记录在调整期间及以前被过滤掉
 */
public class EstimateAdjustProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "estimate");
    }

    static DataSet purchaseRecords() {
        return QueryServiceHelper.queryDataSet("test", "cal_costrecord", "id,calbilltype,bizentityobject,calorg.id",
                new QFilter("bizbillid", "=", 1001L).toArray(), null);
    }

    @Test
    public void reEstimateAdjustsThePurchaseCostByThePriceDifference() {
        new CalBizService().doService("REESTIMATE", null, BillSync.bills("ap_busbill", 4201L));
        // The receipt is not audited yet, so the action finds no audited cost record and writes
        // the refusal to the log of bill 4201.
        assertEquals("未找到已审核的核算成本记录，请查看核算业务处理日志或稍后重新执行：CGRK-0001", BillSync.log(4201L, "REESTIMATE").getString("log"));

        // Submit must come before audit; only after both does the second REESTIMATE find the
        // record.
        BillSync.act("SUBMIT", "im_purinbill", 1001L);
        BillSync.act("AUDIT", "im_purinbill", 1001L);
        new CalBizService().doService("REESTIMATE", null, BillSync.bills("ap_busbill", 4201L));
        DynamicObject adjust = QueryServiceHelper.queryOne("cal_costadjust_subentity", "billstatus,createtype,entryentity.adjustamt,entryentity.invbillid",
                new QFilter("entryentity.srcbillid", "=", 4201L).toArray());
        // Status, create type and the whole part of the adjustment amount are joined into one
        // string, so one assertion expects status C, type B-A1 and amount 10.
        assertEquals("C B-A1 10", adjust.getString("billstatus") + " " + adjust.getString("createtype") + " "
                + adjust.getBigDecimal("entryentity.adjustamt").intValue());
        // The adjustment must point at the cost record made from receipt 1001, whose id exists
        // only after the audit.
        assertEquals(BillSync.record(1001L, "id").getLong("id"), adjust.getLong("entryentity.invbillid"));

        EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
        // An empty result for 202401 and a non-empty one for 202402 pin the period boundary of the
        // filtering.
        assertTrue(validator.filterQueryData(purchaseRecords(), 202401).isEmpty());
        assertFalse(validator.filterQueryData(purchaseRecords(), 202402).isEmpty());
    }
}
