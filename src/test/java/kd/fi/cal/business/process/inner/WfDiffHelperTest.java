/*
 * Seeds cost record 641 and calls WfDiffHelper.dealCalculatedStdDiff with its entries and a map of
 * calculated costs, then reads every cal_stdcostdiffbill row. Exactly one audited bill is
 * expected, for entry 6411 with amount 6, so entry 6412 must produce none.
 */
package kd.fi.cal.business.process.inner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 完工单标准成本差异：标准成本分录按子要素核算结果与实际成本的差生成并审核差异单，非标准成本分录不生成
 */
public class WfDiffHelperTest {

    @Test
    public void standardCostEntryGetsAuditedDiffBill() throws Exception {
        for (String f : new String[] {"base.json", "wfdiff.json"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/wfplug/" + f)), "UTF-8"));
        }
        Map<String, DynamicObject> entries = new HashMap<>();
        for (DynamicObject entry : BusinessDataServiceHelper.loadSingle(641L, "cal_costrecord_subentity").getDynamicObjectCollection("entry")) {
            // Keys join cost account 400 and the entry id with a vertical bar, matching the first
            // two parts of the cost keys below.
            entries.put("400|" + entry.getPkValue(), entry);
        }
        Map<String, BigDecimal> groupCost = new HashMap<>();
        // Each cost key adds a third part, 12, after the entry id; entry 6411 gets 26 and entry
        // 6412 gets 10.
        groupCost.put("400|6411|12", new BigDecimal(26));
        groupCost.put("400|6412|12", new BigDecimal(10));
        new WfDiffHelper().dealCalculatedStdDiff(entries, groupCost);

        DynamicObjectCollection bills = QueryServiceHelper.query("cal_stdcostdiffbill",
                "billno, billstatus, createtype, entryentity.invbillentryid eid, entryentity.adjustamt amt", null);
        // One bill in total shows that the non-standard entry was skipped.
        assertEquals(1, bills.size());
        assertEquals("CYTZ-0001", bills.get(0).getString("billno"));
        assertEquals("C", bills.get(0).getString("billstatus"));
        // Create type X and status C show the bill was generated and audited in one call.
        assertEquals("X", bills.get(0).getString("createtype"));
        assertEquals(6411L, bills.get(0).getLong("eid"));
        // The amount 6 on entry 6411 is the difference the helper derives from the calculated 26.
        assertEquals(6, bills.get(0).getInt("amt"));
    }
}
