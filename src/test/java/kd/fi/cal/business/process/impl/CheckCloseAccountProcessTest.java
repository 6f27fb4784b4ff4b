/*
 * Checks the UN_AUDIT pre-checks of CalCheckService on purchase-in bills, with the base,
 * purchase-in and fee-share fixtures seeded once. params builds the owner set and business date
 * that the check reads. Each refusal comes back as a message keyed by bill id, and an empty map
 * means the bill may be unaudited. The fee tests first audit bills, then save a cost adjustment
 * bill whose entries point at their cost records, and expect the check to refuse them.
 */
package kd.fi.cal.business.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反审核前的校验（CalCheckService UN_AUDIT）：关账日期、当前期间、费用暂估与分摊
 */
public class CheckCloseAccountProcessTest {

    @BeforeAll
    public static void seed() throws Exception {
        BillSync.seed("base", "purin", "feeshare");
    }

    /**
     * Owner 100 and a date in yyyy-MM-dd form. parseDate throws ParseException for other forms,
     * hence the throws clause.
     */
    static Map<String, Object> params(String date) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("ownerIdSet", Collections.singleton(100L));
        params.put("date", DateUtils.parseDate(date, new String[]{"yyyy-MM-dd"}));
        return params;
    }

    @Test
    public void unAuditIsRefusedOnOrBeforeTheCloseDateAndBeforeTheCurrentPeriod() throws Exception {
        // A date equal to the close date is already refused, because the rule is on or before.
        assertEquals("日期“2024-01-05”小于等于货主编码“ORG01”名称“核算组织一”的核算关账日期“2024-01-05”。",
                BillSync.check("UN_AUDIT", params("2024-01-05"), "im_purinbill", 1001L).get(1001L));
        // 每条拒绝只出现一次
        assertEquals("日期“2023-12-20”小于等于货主编码“ORG01”名称“核算组织一”的核算关账日期“2024-01-05”。\n"
                + "日期“2023-12-20”小于存货核算成本账簿编码“ZB01”名称“主账簿”的核算当前期间的开始日期“2024-01-01”。",
                BillSync.check("UN_AUDIT", params("2023-12-20"), "im_purinbill", 1001L).get(1001L));
        // The day after the close date falls inside the current period and passes both rules, so
        // the map is empty.
        assertTrue(BillSync.check("UN_AUDIT", params("2024-01-06"), "im_purinbill", 1001L).isEmpty());
    }

    @Test
    public void unAuditIsRefusedForARecordInAFeeEstimate() throws Exception {
        // 1002 has to be submitted and audited first, so that a cost record exists for the
        // estimate to reference.
        BillSync.act("SUBMIT", "im_purinbill", 1002L);
        BillSync.act("AUDIT", "im_purinbill", 1002L);
        // Before the estimate is saved, the same check passes, which shows the estimate alone
        // causes the later refusal.
        assertTrue(BillSync.check("UN_AUDIT", params("2024-01-20"), "im_purinbill", 1002L).isEmpty());
        DynamicObject estimate = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        estimate.set("billno", "FYZG-0001");
        estimate.set("createtype", "I");
        // invbillid holds the cost record id of 1002, looked up through BillSync.record, not the
        // business bill id.
        estimate.getDynamicObjectCollection("entryentity").addNew().set("invbillid", BillSync.record(1002L, "id").getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{estimate});
        assertEquals("成本记录“CGRK-0002”已参与费用暂估，不允许反审核。",
                BillSync.check("UN_AUDIT", params("2024-01-20"), "im_purinbill", 1002L).get(1002L));
    }

    @Test
    public void unAuditIsRefusedForEveryBillWhoseRecordIsInAFeeShare() throws Exception {
        BillSync.act("SUBMIT", "im_purinbill", 1021L, 1022L);
        BillSync.act("AUDIT", "im_purinbill", 1021L, 1022L);
        // 一笔运费分摊到两张采购入库的成本记录上
        DynamicObject share = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
        share.set("billno", "FYFT-0001");
        share.set("createtype", "D");
        share.getDynamicObjectCollection("entryentity").addNew().set("invbillid", BillSync.record(1021L, "id").getLong("id"));
        share.getDynamicObjectCollection("entryentity").addNew().set("invbillid", BillSync.record(1022L, "id").getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{share});
        // Both bills are checked in one call and each gets its own message. One shared fee share
        // therefore refuses every bill whose record it touches.
        Map<Long, String> refused = BillSync.check("UN_AUDIT", params("2024-01-20"), "im_purinbill", 1021L, 1022L);
        assertEquals("成本记录“CGRK-0021”已参与费用分摊，不允许反审核。", refused.get(1021L));
        assertEquals("成本记录“CGRK-0022”已参与费用分摊，不允许反审核。", refused.get(1022L));
    }
}
