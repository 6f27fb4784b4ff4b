/*
 * Checks two ExceCostHelper queries against data seeded once for the whole class. buildBalanceData
 * must collapse the cost-element balance rows of account 400 into one row, and
 * createCostAdjust_matched_BALEND must return the matching period-end adjustment bill. Both tests
 * only read, so they share the one seed.
 */
package kd.fi.cal.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelperTest;

/**
 * 异常成本：按成本要素的余额行合并为一行（数量 0、金额 50-20=30，记下两行余额 id，保留物料分组长编码）；
 * 期末余额调整单带出单标识
 */
public class ExceCostHelperTest {

    /**
     * Runs once before every test in the class. It must be static under JUnit's default per-method
     * lifecycle.
     */
    @BeforeAll
    public static void seed() throws Exception {
        BillGroupRelationHelperTest.seed("base.json", "excecost.json");
    }

    @Test
    public void balanceRowsMergeAcrossCostElements() {
        DataSet rows = ExceCostHelper.buildBalanceData(QFilter.of("costaccount = 400"), true);
        // Exactly one row is expected, so hasNext after the first next must be false.
        Row row = rows.next();
        assertFalse(rows.hasNext());
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("periodendqty")));
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("periodendactualcost")));
        // balanceids starts with a separator, so substring(1) drops it before splitting. Comparing
        // as sets ignores the order of 2501 and 2502.
        assertEquals(new HashSet<>(Arrays.asList("2501", "2502")), new HashSet<>(Arrays.asList(row.getString("balanceids").substring(1).split(","))));
        assertEquals("G1", row.getString("material.group.longnumber"));
    }

    @Test
    public void endBalanceAdjustBillIsMarkedForExport() {
        // An empty QFilter array adds no extra filter. 400 and 202401 pick the cost account and
        // period.
        DataSet bills = ExceCostHelper.createCostAdjust_matched_BALEND(true, new HashSet<>(Arrays.asList("material", "owner")),
                new QFilter[0], 400L, 202401L, false);
        Row bill = bills.next();
        assertEquals("QM-2510", bill.getString("costadjustbillno"));
        assertEquals(0, new BigDecimal("-30").compareTo(bill.getBigDecimal("margin")));
        assertEquals("C", bill.getString("exportflag"));
    }
}
