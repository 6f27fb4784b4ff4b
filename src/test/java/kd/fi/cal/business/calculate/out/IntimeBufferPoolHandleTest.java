package kd.fi.cal.business.calculate.out;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 即时核算缓冲池：审核的成本调整单分录进池一次，分录与单据置为核算中
 */
public class IntimeBufferPoolHandleTest {

    @Test
    public void auditedAdjustEntryEntersThePoolOnce() throws Exception {
        CalcTestData.seed("base.json", "calmove.json");
        DynamicObject[] bills = {BusinessDataServiceHelper.loadSingle(3001L, "cal_costadjust_subentity")};
        new IntimeBufferPoolHandle(bills, "cal_costadjust_subentity", "AUDIT", false).insertIntoPool();
        new IntimeBufferPoolHandle(bills, "cal_costadjust_subentity", "AUDIT", false).insertIntoPool();

        DynamicObject pool = QueryServiceHelper.queryOne("cal_bufferpool", "billid,material,queuetype", null);
        assertEquals("3001 500 0", pool.getLong("billid") + " " + pool.getLong("material") + " " + pool.getString("queuetype"));
        DynamicObject bill = QueryServiceHelper.queryOne("cal_costadjustbill", "billstatus,calstatus,entryentity.entrystatus as es",
                new QFilter("id", "=", 3001L).toArray());
        assertEquals("B C B", bill.getString("billstatus") + " " + bill.getString("calstatus") + " " + bill.getString("es"));
    }
}
