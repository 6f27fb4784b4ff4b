/*
 * Checks the bill-to-voucher rows that the account-query classes cache. Each test builds a
 * parameter map for org 100, period 202401 and one bill type. It runs one query class, reads the
 * cached data set back and compares the rows as sorted strings. Fixtures from account4frm.json are
 * seeded once for the class.
 */
package kd.fi.cal.business.account;

import static kd.fi.cal.business.account.CloseAccountFacadeTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.standin.Runner;

/**
 * 对账联查（PE6）：单据到凭证的对应，含单据自身的凭证与经应付单据找到的凭证
 */
public class Account4FrmTest {

    @BeforeAll
    public static void seed() throws Exception {
        Runner.seed(read("account4frm.json"));
    }

    /**
     * billIds goes in as a HashSet, so repeated ids collapse to one.
     */
    static Map<String, Object> param(String billType, Long... ids) {
        Map<String, Object> p = new HashMap<>();
        p.put("org", 100L);
        p.put("period", 202401L);
        p.put("billType", billType);
        p.put("billIds", new HashSet<>(Arrays.asList(ids)));
        return p;
    }

    /** The cached rows as "entity voucherid sourcebillid". */
    static Set<String> rows(Set<String> cacheIds) {
        // A TreeSet makes the comparison independent of row order.
        Set<String> out = new TreeSet<>();
        // Only the first cache id is read. An empty id set would throw NoSuchElementException
        // here.
        for (Row r : Algo.getCacheDataSet(cacheIds.iterator().next()).toDataSet(null, true)) {
            out.add(r.getString("entity") + " " + r.getLong("voucherid") + " " + r.getLong("sourcebillid"));
        }
        return out;
    }

    @Test
    public void dapTrackerGivesTheVouchersOfTheBills() {
        // Two bills are asked for, but only 1301 yields a row, with voucher 956.
        assertEquals(new TreeSet<>(Arrays.asList("im_purinbill 956 1301")),
                rows(AbstractAccount4Frm.getCacheId(param("im_purinbill", 1301L, 1302L))));
    }

    @Test
    public void costRecordsGetTheirOwnAndTheirEstimatePayablesVouchers() {
        // Cost record 901 maps to vouchers 951 and 952, and record 902 maps to voucher 955.
        assertEquals(new TreeSet<>(Arrays.asList("cal_costrecord_subentity 951 901", "cal_costrecord_subentity 952 901",
                "cal_costrecord_subentity 955 902")),
                rows(new CostRecordAccount4Frm(param("cal_costrecord_subentity", 901L, 902L)).getCacheId()));
    }

    @Test
    public void adjustBillsGetTheirOwnAndTheWrittenOffPayablesVouchers() {
        // Each adjustment bill maps to exactly one voucher: 1101 to 953 and 1102 to 954.
        assertEquals(new TreeSet<>(Arrays.asList("cal_costadjustbill 953 1101", "cal_costadjustbill 954 1102")),
                rows(new AdjustStdDiffAccount4Frm(param("cal_costadjustbill", 1101L, 1102L)).getCacheId()));
    }
}
