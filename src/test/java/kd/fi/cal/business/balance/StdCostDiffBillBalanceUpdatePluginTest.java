/*
 * Runs the updatebal operation on standard cost difference bills 701 to 703 and then reads cal_bal
 * rows, keyed by period and cost sub-element, to check the difference and cost amounts. The seed
 * step must run first, because both tests read rows built from bal.json and diff.json. Each test
 * changes one database parameter and sets it back before it ends: stdcostdiff_json_dealmodel goes
 * back to B, and PrePeriodImBillSyncPeriod goes back to an empty string.
 */
package kd.fi.cal.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Runner;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 余额更新插件：标准成本差异单的JSON子分录按行更新余额（入库差异记收入、出库差异记发出），不更新核算维度的字段置空，过期期间的单据不更新
 */
public class StdCostDiffBillBalanceUpdatePluginTest {

    @BeforeAll
    public static void seed() throws Exception {
        // Reads bal.json and then diff.json from src/test/resources/balance as UTF-8 text and
        // seeds each one in that order.
        for (String seed : new String[]{"bal", "diff"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/balance/" + seed + ".json")), StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the single cal_bal row for a period number such as 202402 and a cost sub-element, or
     * null when there is none. The second test relies on that null.
     */
    static DynamicObject bal(int period, long subElement) {
        return QueryServiceHelper.queryOne("cal_bal", "warehouse,costdiff_in,costdiff_out,costdiff_bal,actualcost_bal", new QFilter[]{
                new QFilter("period", "=", period), new QFilter("costsubelement", "=", subElement)});
    }

    /**
     * Runs the updatebal operation of cal_stdcostdiffbill on the given bill ids with default
     * options.
     */
    static void updateBal(Object... ids) {
        OperationServiceHelper.executeOperate("updatebal", "cal_stdcostdiffbill", ids, OperateOption.create());
    }

    @Test
    public void eachJsonSubEntryRowUpdatesTheBalanceOfItsSubElement() {
        // Bills 701 and 702 together give sub-element 81 an inbound difference of 5 and an
        // outbound difference of 2, so its actual cost balance is 5 - 2 = 3. Its warehouse is left
        // at 0.
        updateBal(701L, 702L);
        DynamicObject row = bal(202402, 81);
        assertEquals(5, row.getBigDecimal("costdiff_in").doubleValue());
        assertEquals(2, row.getBigDecimal("costdiff_out").doubleValue());
        assertEquals(3, row.getBigDecimal("actualcost_bal").doubleValue());
        assertEquals(0L, row.getLong("warehouse"));
        assertEquals(3, bal(202402, 82).getBigDecimal("costdiff_bal").doubleValue());

        // With the mode set to A, running bill 701 again leaves costdiff_bal of sub-element 81 at
        // 3. Mode B is then restored for the later tests.
        CalDbParamServiceHelper.updateParam("stdcostdiff_json_dealmodel", "A", null);
        updateBal(701L);
        assertEquals(3, bal(202402, 81).getBigDecimal("costdiff_bal").doubleValue());
        CalDbParamServiceHelper.updateParam("stdcostdiff_json_dealmodel", "B", null);
    }

    @Test
    public void billsBeforeThePrePeriodSyncPeriodLeaveTheBalance() {
        // With the sync period set to 202402, bill 703 of period 202401 creates no balance row for
        // sub-element 83. After the parameter is cleared, the same bill produces costdiff_bal 9.
        CalDbParamServiceHelper.updateParam("PrePeriodImBillSyncPeriod", "202402", null);
        updateBal(703L);
        assertNull(bal(202401, 83));
        CalDbParamServiceHelper.updateParam("PrePeriodImBillSyncPeriod", "", null);
        updateBal(703L);
        assertEquals(9, bal(202401, 83).getBigDecimal("costdiff_bal").doubleValue());
    }
}
