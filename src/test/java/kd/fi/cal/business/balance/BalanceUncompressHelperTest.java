/*
 * Seeds the bal and compress fixtures and posts cost record 611 for cost account 401 once. cal_bal
 * then holds two rows for the account, yet getBalancDataSetDetail returns three sub-element rows
 * with the quantity filled in. A filter on a balance amount field makes the same call throw.
 */
package kd.fi.cal.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Runner;

/**
 * 余额数据压缩：过账时只存默认材料子要素的数量及非零成本的子要素，查询时按要素还原
 */
public class BalanceUncompressHelperTest {

    @BeforeAll
    public static void seed() throws Exception {
        // bal.json is seeded before compress.json.
        for (String seed : new String[]{"bal", "compress"}) {
            Runner.seed(new String(Files.readAllBytes(Paths.get("src/test/resources/balance/" + seed + ".json")), StandardCharsets.UTF_8));
        }
        new BalanceOpInvoker().invokeCostRecordUpdateBalOp(Collections.singleton(611L), BalanceSourceEnum.COSTRECORD_CREATE);
    }

    @Test
    public void compressedRowsComeBackPerSubElementWithTheMaterialQuantity() {
        // Only two rows are stored for the account.
        assertEquals(2, QueryServiceHelper.query("cal_bal", "id", new QFilter("costaccount", "=", 401L).toArray()).size());
        Map<Long, Row> rows = new HashMap<>();
        DataSet ds = BalanceUncompressHelper.getBalancDataSetDetail(false, false, null,
                Collections.singletonList(new QFilter("costaccount", "=", 401L)));
        for (Row row : ds) {
            // Rows are keyed by sub-element, so a repeated sub-element would overwrite an earlier
            // one.
            rows.put(row.getLong("costsubelement"), row);
        }
        // The query returns three rows, one more than the two stored.
        assertEquals(3, rows.size());
        assertEquals(10, rows.get(82L).getBigDecimal("baseqty_bal").doubleValue());
        assertEquals(20, rows.get(82L).getBigDecimal("actualcost_bal").doubleValue());
        // Sub-element 83 gets the same quantity 10 and comes back with cost element 72.
        assertEquals(10, rows.get(83L).getBigDecimal("baseqty_bal").doubleValue());
        assertEquals(72L, rows.get(83L).getLong("costelement"));
    }

    @Test
    public void aFilterOnACompressedAmountIsRefused() {
        // Filtering on baseqty_bal is refused, and the message names the field.
        KDBizException e = assertThrows(KDBizException.class, () -> BalanceUncompressHelper.getBalancDataSetDetail(false, false, null,
                Collections.singletonList(new QFilter("baseqty_bal", ">", 0))));
        assertTrue(e.getMessage().contains("baseqty_bal not support"));
    }
}
