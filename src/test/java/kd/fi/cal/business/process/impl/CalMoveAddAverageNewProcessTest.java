package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审核（AUDIT）第二步，实时核算：移动加权平均的入库单更新物料的最近结转成本与单价，出库单按当时的单价出库
 */
public class CalMoveAddAverageNewProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "salout");
    }

    @Test
    public void inBillsMoveTheAveragePriceAndOutBillsIssueAtIt() {
        BillSync.act("SUBMIT", "im_purinbill", 1001L, 1002L);
        BillSync.act("AUDIT", "im_purinbill", 1001L, 1002L);
        DynamicObject recent = QueryServiceHelper.queryOne("cal_recentcost", "recentqty,recentcost,price",
                new QFilter[]{new QFilter("costaccount", "=", 400L), new QFilter("material", "=", 700L)});
        assertEquals(20, recent.getBigDecimal("recentqty").intValue());
        assertEquals(120, recent.getBigDecimal("recentcost").intValue());
        assertEquals(6, recent.getBigDecimal("price").intValue());

        BillSync.act("SUBMIT", "im_saloutbill", 2001L);
        BillSync.act("AUDIT", "im_saloutbill", 2001L);
        DynamicObject out = BillSync.record(2001L, "billstatus,entry.actualcost,entry.unitactualcost");
        assertEquals("C", out.getString("billstatus"));
        assertEquals(30, out.getBigDecimal("entry.actualcost").intValue());
        assertEquals(6, out.getBigDecimal("entry.unitactualcost").intValue());
    }
}
