/*
 * Recomputes the cost-domain keys of cost records with DomainReCalHandle for account 400 between
 * the set dates, then rematches calculation ranges, and finally handles account 401. In between,
 * invokeCostRecordUpdateBalOp builds balances for records 1001 and 1002. That gives the rematch a
 * cal_bal row to carry the new range and account type into. The handle object is reused, so each
 * setter call stays in force for the later runs.
 */
package kd.fi.cal.business.calculate.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.CalcTestData;

/**
 * 成本域重算：无明细的计算范围带划分依据值（库存组织_仓库_）及计算维度值（批号），无范围的只有账簿_0_物料_；
 * 重新匹配时按计算范围明细（库存组织+仓库）匹配到范围 331，改计算维度、核算特征，并同步到余额；
 * 无划分依据的账簿（401）只按账簿匹配到无明细的范围 332
 */
public class DomainReCalHandleTest {

    /**
     * Returns the domain key, range id and account type of one cost record entry joined by spaces,
     * for example "400_0_500_ 0 C".
     */
    static String entry(long entryId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_costrecord", "entry.costdomainkey as k,entry.calrange as r,entry.accounttype as t",
                new QFilter("entry.id", "=", entryId).toArray());
        return row.getString("k") + " " + row.getLong("r") + " " + row.getString("t");
    }

    @Test
    public void domainKeysAndRematchedRanges() throws Exception {
        CalcTestData.seed("base.json", "moveavg.json", "domain.json");
        DomainReCalHandle handle = new DomainReCalHandle();
        handle.setCostActIds(Collections.singletonList(400L));
        handle.setStartDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"));
        handle.setEndDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-01"));
        // Four entries are handled. Entry 1104, which has range 330, gets a key with the division
        // values and lot L1, while entry 1101, which has no range, gets only account, 0 and
        // material.
        handle.handle("cal_costrecord");
        assertEquals(4, handle.getEntryCount());
        assertEquals("400_330_500_100_520_L1_ 330 C", entry(1104L));
        assertEquals("400_0_500_ 0 C", entry(1101L));

        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(new HashSet<>(Arrays.asList(1001L, 1002L)), BalanceSourceEnum.COSTRECORD_CREATE);
        // With range matching on, entry 1101 moves to range 331 with account type E, and the
        // balance row shows the same pair.
        handle.setIsMatchRangeDimAcct(true);
        handle.handle("cal_costrecord");
        assertEquals("400_331_500_#_ 331 E", entry(1101L));
        DynamicObject bal = QueryServiceHelper.queryOne("cal_bal", "calrange,accounttype", null);
        assertEquals("331 E", bal.getLong("calrange") + " " + bal.getString("accounttype"));

        // Account 401 is added without a division basis, so entry 1105 matches range 332 by
        // account alone.
        CalcTestData.seed("nodivide.json");
        handle.setCostActIds(Collections.singletonList(401L));
        handle.handle("cal_costrecord");
        assertEquals("401_332_500_ 332 A", entry(1105L));
    }
}
