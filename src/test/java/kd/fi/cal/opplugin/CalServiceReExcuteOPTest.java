/*
 * Submits and audits sale-out 2001 while no purchase-in is audited, then has
 * CalProcessReExcuteHandle rerun the audited bill's error logs twice. After the first rerun the
 * AUDIT log must stay failed with success "3" and times 2. After purchase-in 1001 is audited, the
 * second rerun must set success to "1" and leave the record audited with actual cost 25.
 */
package kd.fi.cal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.process.impl.BillSync;
import kd.fi.cal.business.service.CalProcessReExcuteHandle;

/**
 * 审核后自动重新执行出错的业务日志（cal_businesslog 的操作 excute）：仍出错的日志留在失败并计次，数据补正后动作执行成功
 */
public class CalServiceReExcuteOPTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "salout");
    }

    /**
     * Reads the AUDIT business log row of bill 2001, the row whose success and times both reruns
     * change.
     */
    static DynamicObject log() {
        return QueryServiceHelper.queryOne("cal_businesslog", "success,times", new QFilter[]{
                new QFilter("bizbillid", "=", 2001L), new QFilter("actionname", "=", "AUDIT")});
    }

    @Test
    public void aFailedAuditRunsAgainAndSucceedsOnceTheStockIsThere() {
        BillSync.act("SUBMIT", "im_saloutbill", 2001L);
        BillSync.act("AUDIT", "im_saloutbill", 2001L);
        // Maps entity name to audited bill ids. Only error logs of these bills are rerun, and the
        // same map is passed to both calls.
        Map<String, List<Long>> audited = Collections.singletonMap("im_saloutbill", Collections.singletonList(2001L));
        new CalProcessReExcuteHandle().autoExeCurBizBillErrorLog(audited);
        assertEquals("3", log().getString("success"));
        // The failed rerun leaves the log's times count at 2.
        assertEquals(2, log().getInt("times"));

        BillSync.act("SUBMIT", "im_purinbill", 1001L);
        BillSync.act("AUDIT", "im_purinbill", 1001L);
        // The rerun is repeated only after purchase-in 1001 is audited, so this time the stock is
        // there for the sale-out.
        new CalProcessReExcuteHandle().autoExeCurBizBillErrorLog(audited);
        assertEquals("1", log().getString("success"));
        DynamicObject out = BillSync.record(2001L, "billstatus,entry.actualcost");
        assertEquals("C", out.getString("billstatus"));
        assertEquals(25, out.getBigDecimal("entry.actualcost").intValue());
    }
}
